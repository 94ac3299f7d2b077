/*
 * Exposes one tool of an MCP server to the agent. Raw call arguments pass through `plain`, which
 * keeps JSON strings as strings and tries each other primitive as a boolean, then a long, then a
 * double, before falling back to its text. For example, 42 becomes a Long and 1.5 a Double. The
 * plain values are serialized against the tool's input schema into a `JsonObject`. The handler
 * then sets a payload, asks for the server's MCP permission, calls the tool through the client and
 * turns the text parts of the result into the step's response.
 */
package com.google.studiobot.agentsdk.impl.tools

import com.google.aiplugin.mcp.id
import com.google.aiplugin.mcp.tools.qualifiedName
import com.google.aiplugin.mcp.tools.serializeArgs
import com.google.studiobot.agentsdk.permissions.McpPermission
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.toJson
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import kotlinx.serialization.json.JsonObject

/**
 * A tool [tool] of the MCP server of [client], offered to the agent under its qualified name
 * (`mcp__server__tool`). Calls pass the MCP permission of the server first.
 */
class McpToolWrapper(val client: Client, val tool: io.modelcontextprotocol.kotlin.sdk.types.Tool) : Tool<JsonObject> {
  /**
   * The qualified name includes the server, so equal tool names on different servers stay apart.
   */
  override val name: String = tool.qualifiedName(client)

  override fun createToolHandler(context: ToolContext, rawArgs: Map<String, Any?>): ToolHandler =
    createHandler(context, JsonObject(tool.inputSchema.serializeArgs(rawArgs.mapValues { plain(it.value) })))

  override fun createHandler(context: ToolContext, args: JsonObject): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // The payload is set before the permission check, so the step shows what would run even
        // when it is refused.
        step.updatePayload(
          com.google.studiobot.agentsdk.tools.SimplePayloadWithPermissions(
            args,
            runningDisplayText = "Running ${tool.name} (MCP server ${client.id()})",
            completedDisplayText = "Ran ${tool.name} (MCP server ${client.id()})",
          )
        )
        val request = McpPermission.McpPermissionRequest.request(client.id(), listOf(tool.name))
        // When permission is not granted, the handler returns without calling the server or
        // setting a response here.
        if (!context.isPermissionApproved(step, request)) return
        val result = client.callTool(tool.name, args.toMap())
        // Only text parts are kept, joined by newlines; other content kinds are dropped, so a
        // result with no text part gives an empty message.
        val text = result.content.filterIsInstance<TextContent>().joinToString("\n") { it.text }
        // `isError` is nullable, so a missing flag counts as success.
        step.response =
          if (result.isError == true) Response.error(text, ToolExecutionStatus.ERROR_OCCURRED) else Response.success(text)
      }
    }
}

/** A JSON argument as the plain value the schema bridge checks (string, number, boolean, list, map). */
private fun plain(value: Any?): Any? =
  when (value) {
    is kotlinx.serialization.json.JsonNull -> null
    is kotlinx.serialization.json.JsonPrimitive ->
      if (value.isString) value.content
      else value.content.toBooleanStrictOrNull() ?: value.content.toLongOrNull() ?: value.content.toDoubleOrNull() ?: value.content
    is kotlinx.serialization.json.JsonArray -> value.map(::plain)
    is JsonObject -> value.mapValues { plain(it.value) }
    else -> value
  }
