package com.android.studio.ml.bot.commands

/** How a tool listing is shown: full or no descriptions, with schemas, only tools matching [filters]. */
data class ToolOutputOptions(
  val fullDescriptions: Boolean = false,
  val noDescriptions: Boolean = false,
  val includeSchema: Boolean = false,
  val filters: List<Regex> = emptyList(),
)
