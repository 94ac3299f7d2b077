/*
 * Holds the arguments of a grep call, read with kotlinx.serialization; only pattern is required.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/**
 * FindModelCreator turns an empty directory into a project-wide search and an empty fileFilter
 * into no mask. Masks are comma-separated, and a leading ! excludes a mask. before and after
 * replace context when set.
 */
@Serializable
data class GrepToolArgs(
  @ToolArgument(
    description =
      "The text or regular expression to search for in the content of the project's files. Plain text is matched literally."
  )
  val pattern: String,
  @ToolArgument(description = "Optional absolute or project-relative directory to restrict the search to.")
  val directory: String = "",
  @ToolArgument(description = "Optional comma-separated file masks, e.g. `*.kt, *.java`; `!` before a mask excludes it.")
  val fileFilter: String = "",
  @ToolArgument(description = "Number of lines to show before and after each match.")
  val context: Int = 0,
  @ToolArgument(description = "Number of lines to show before each match (overrides context).")
  val before: Int = 0,
  @ToolArgument(description = "Number of lines to show after each match (overrides context).")
  val after: Int = 0,
)
