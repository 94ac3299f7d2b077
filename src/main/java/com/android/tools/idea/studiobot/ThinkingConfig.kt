package com.android.tools.idea.studiobot

/** Thinking options of a model request. */
data class ThinkingConfig(
  val includeThoughts: Boolean? = null,
  val thinkingBudget: Int? = null,
)
