/*
 * Serializable arguments of analyze_file: one absolute file path, with no default.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeFileToolArgs(
  @ToolArgument(description = "The absolute path of the file to analyze.")
  val absolutePath: String,
)
