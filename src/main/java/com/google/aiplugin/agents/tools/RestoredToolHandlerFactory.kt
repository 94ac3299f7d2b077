package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.intellij.openapi.project.Project

/**
 * Handlers for tool calls read back from the chat history: they do not run the tool again, they answer with
 * the response that was recorded.
 */
object RestoredToolHandlerFactory {
  fun create(
    project: Project,
    tool: Tool<*>,
    args: Map<String, Any?>,
    response: Response,
    toolCallMetadata: ToolCallMetadata,
  ): ToolHandler = RestoredToolHandler(tool.name, args, response, toolCallMetadata)

  private class RestoredToolHandler(
    val toolName: String,
    val args: Map<String, Any?>,
    val response: Response,
    val toolCallMetadata: ToolCallMetadata,
  ) : ToolHandler {
    override suspend fun handle(): Response = response
  }
}
