/*
 * Holds the arguments of a find_declaration call, read with kotlinx.serialization; every field but
 * symbol has a default, so a call may give the symbol alone.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/**
 * The context snippet and file help pick between same-named symbols, the globs narrow the paths
 * searched, and each result's text is capped at maxResultSizeInBytes, 4000 by default.
 */
@Serializable
data class FindDeclarationArgs(
  @ToolArgument(description = SYMBOL_ARG_DESCRIPTION)
  val symbol: String,
  @ToolArgument(description = "Optional code snippet from the context file where the symbol is used, to tell same-named symbols apart.")
  val contextSnippet: String = "",
  @ToolArgument(description = "Optional absolute path of the file where the symbol is used.")
  val contextFile: String = "",
  @ToolArgument(description = "Optional glob of project-relative paths to include.")
  val include: String = "",
  @ToolArgument(description = "Optional glob of project-relative paths to exclude.")
  val exclude: String = "",
  @ToolArgument(description = "The most bytes of declaration text to return for each result.")
  val maxResultSizeInBytes: Int = 4000,
)
