package com.google.aiplugin.agents.tools.write

/** One replacement: [targetContent] within lines [startLine]..[endLine] (1-based) becomes [replacementContent]. */
data class ReplacementChunk(
  val targetContent: String,
  val replacementContent: String,
  val startLine: Int,
  val endLine: Int,
  val allowMultiple: Boolean = false,
)

/** How replacements are applied: [lineSlack] extra lines around a chunk's range are searched too. */
data class ApplyReplacementsConfig(val lineSlack: Int = 0)
