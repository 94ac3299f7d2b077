package com.google.tools.aiplugin.editor.prediction

/**
 * How the predictor works: predict after [autoPredictDelay] ms without edits (never when 0 or
 * less), drop predictions outdated by newer edits, and how much edit history it keeps.
 */
data class Config(
  val autoPredictDelay: Long,
  val ignoreOutdated: Boolean,
  val maxNumberOfDocuments: Long,
  val maxChangesPerDocument: Long,
)
