package com.android.studio.ml

/** An issue a model provider detects on its own. */
sealed interface ModelIssue {
  object None : ModelIssue
}
