package com.google.aiplugin.agents.tools.write

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem

@ToolDescription(
  summary = "Writes the complete content of a file, creating it if it does not exist.",
  instructions = "Use replace_file_content for small edits of an existing file; use this tool for new files or whole rewrites.",
)
@ToolResult(description = "Whether the file was written.")
class WriteFileTool : Tool<WriteFileToolArgs> {
  override val name = "write_file"

  override fun createHandler(context: ToolContext, args: WriteFileToolArgs): ToolHandler =
    WriteFileHandler(context, args, LocalFileSystem.getInstance())

  override fun getPayloadSerializer() = WriteFileToolPayload.serializer()
}
