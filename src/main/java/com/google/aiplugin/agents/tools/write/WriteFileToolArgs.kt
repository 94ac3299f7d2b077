package com.google.aiplugin.agents.tools.write

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class WriteFileToolArgs(
  @ToolArgument(description = "The absolute path of the file to write. A missing file is created.")
  val absolutePath: String,
  @ToolArgument(description = "The complete new content of the file.")
  val text: String,
)
