package com.android.studio.ml

/** The user rolled back (or tried to roll back) the files a tool call changed. */
data class ToolCallRollbackEvent(val outcome: Outcome, val failureReason: FailureReason? = null) {
  enum class Outcome { SUCCESS, FAILED, CANCELLED }

  enum class FailureReason { LABEL_NOT_FOUND, REFLECTION_ERROR, UNKNOWN_FAILURE_REASON }
}
