/*
 * Registers the read_file_outline tool. Its annotations give the model the tool's summary, usage
 * hints and result description. Each call gets a fresh ReadFileOutlineToolHandler, built from that
 * call's context and arguments plus the local file system, and that handler does the work.
 */
package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem

@ToolDescription(
  summary = "Lists the declarations of a file (classes, functions, properties) with their line ranges.",
  instructions = "Use it to find your way in a large file before reading parts of it. 100 items are listed per call; use itemOffset for more.",
)
@ToolResult(description = "The file's line count, its number of outline items and the items with their line ranges.")
class ReadFileOutlineTool : Tool<ReadFileOutlineArgs> {
  override val name = "read_file_outline"

  /**
   * A new handler is built for each call, so no state carries over between calls.
   */
  override fun createHandler(context: ToolContext, args: ReadFileOutlineArgs): ToolHandler =
    ReadFileOutlineToolHandler(context, args, LocalFileSystem.getInstance())
}
