/*
 * Declares the SDK tool that runs the IDE's analysis on one file, named analyze_file. Its
 * arguments are AnalyzeFileToolArgs and its timeline payload is AnalyzePayload. Each call creates
 * a new AnalyzeFileToolHandler from the call's context, the local file system and the arguments,
 * and that handler does the work.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem

@ToolDescription(
  summary = "Runs the IDE's code analysis on a file and lists its errors and warnings.",
  instructions = "Use it after editing a file to check the edit, or to find problems in a file.",
)
@ToolResult(description = "The problems found, one per line with severity, line number and message.")
class AnalyzeFileTool : Tool<AnalyzeFileToolArgs> {
  override val name = "analyze_file"

  override fun createHandler(context: ToolContext, args: AnalyzeFileToolArgs): ToolHandler =
    AnalyzeFileToolHandler(context, LocalFileSystem.getInstance(), args)

  /**
   * The serializer stores and restores this tool's timeline entries.
   */
  override fun getPayloadSerializer() = AnalyzePayload.serializer()
}
