package com.google.aiplugin.agents.tools.write

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class ReplacementChunkArgs(
  @ToolArgument(description = "The absolute path of the file to edit.")
  val absolutePath: String,
  @ToolArgument(description = "The replacements to make, applied in order.")
  val replacementChunks: List<Chunk>,
) {
  @Serializable
  data class Chunk(
    @ToolArgument(description = "The exact text to replace; it must occur in the given lines.")
    val targetContent: String,
    @ToolArgument(description = "The text to put in its place.")
    val replacementContent: String,
    @ToolArgument(description = "The 1-based first line the target lies in.")
    val startLine: Int,
    @ToolArgument(description = "The 1-based last line the target lies in.")
    val endLine: Int,
    @ToolArgument(description = "Whether every occurrence in the lines is replaced; otherwise the target must occur once.")
    val allowMultiple: Boolean = false,
  )
}
