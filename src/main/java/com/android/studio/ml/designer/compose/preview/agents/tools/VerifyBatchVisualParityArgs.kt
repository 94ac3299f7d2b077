/*
 * Serializable arguments of a tool that compares a baseline folder of PNG screenshots with a new
 * one and writes a Markdown report; all three paths are required, with no defaults.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/**
 * Lets the tool call's JSON arguments be decoded into this class by field name.
 */
@Serializable
data class VerifyBatchVisualParityArgs(
  @ToolArgument(description = "The folder of the baseline screenshots (PNG), absolute or relative to the project.")
  val beforeDirectoryPath: String,
  @ToolArgument(description = "The folder of the new screenshots (PNG), with the same relative paths as the baseline.")
  val afterDirectoryPath: String,
  @ToolArgument(description = "Where to write the Markdown audit report, absolute or relative to the project.")
  val reportOutputPath: String,
)
