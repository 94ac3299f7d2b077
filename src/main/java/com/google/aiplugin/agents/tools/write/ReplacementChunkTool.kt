package com.google.aiplugin.agents.tools.write

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem

@ToolDescription(
  summary = "Replaces parts of an existing file.",
  description = "Each replacement chunk names the exact text to replace and the lines it lies in.",
  instructions =
    "Read the file first so the target text and line numbers are exact. Chunks that can't be applied are reported; the others are applied.",
)
@ToolResult(description = "Whether the file was written, and which chunks failed.")
class ReplacementChunkTool : Tool<ReplacementChunkArgs> {
  override val name = "replace_file_content"

  override fun createHandler(context: ToolContext, args: ReplacementChunkArgs): ToolHandler =
    ReplacementChunkHandler(context, args, LocalFileSystem.getInstance())

  override fun getPayloadSerializer() = ReplacementChunkPayload.serializer()
}
