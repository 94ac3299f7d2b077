/*
 * Serializable arguments for OpenFileTool: a single absolute file path, described under both
 * ToolArgument annotations so each reads the same text.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("OpenFileToolArgs")
data class OpenFileToolArgs(
  @ToolArgument(description = "The absolute path of the file to open.")
  @com.google.aiplugin.agents.tools.ToolArgument(description = "The absolute path of the file to open.")
  val filePath: String
)
