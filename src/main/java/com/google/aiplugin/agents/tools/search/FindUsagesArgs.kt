/*
 * Holds the arguments of a find_usages call, read with kotlinx.serialization; only symbol is
 * required, and type defaults to all.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/**
 * lineWithSource in this package treats a before or after of zero as unset and falls back to
 * context. With context 2 and before 5, it shows five lines above the usage and two below. The
 * include and exclude globs and the filter text only narrow the results.
 */
@Serializable
data class FindUsagesArgs(
  @ToolArgument(description = SYMBOL_ARG_DESCRIPTION)
  val symbol: String,
  @ToolArgument(description = "The kind of usages: call, declaration, read, write, new or all.")
  val type: String = "all",
  @ToolArgument(description = "Optional code snippet from the context file where the symbol is used.")
  val contextSnippet: String = "",
  @ToolArgument(description = "Optional absolute path of the file where the symbol is used.")
  val contextFile: String = "",
  @ToolArgument(description = "Optional glob of project-relative paths to include.")
  val include: String = "",
  @ToolArgument(description = "Optional glob of project-relative paths to exclude.")
  val exclude: String = "",
  @ToolArgument(description = "Lines to show before and after each usage.")
  val context: Int = 0,
  @ToolArgument(description = "Lines to show before each usage (overrides context).")
  val before: Int = 0,
  @ToolArgument(description = "Lines to show after each usage (overrides context).")
  val after: Int = 0,
  @ToolArgument(description = "Optional text the usage's line must contain.")
  val filter: String = "",
)
