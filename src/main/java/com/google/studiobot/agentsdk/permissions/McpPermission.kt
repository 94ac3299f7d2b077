/*
 * Defines a permission that governs tool calls to one MCP server, and the request type that asks
 * for it. A request names the server and a list of tools, where `*` stands for every tool. match
 * first checks the server id and any explicit stored decision, then checks the requested tools
 * against the allow list in the state. getApprovalOptions offers one-time allow, deny, or a
 * lasting grant; the lasting grants write the tools back into the stored state through the
 * checker.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.aiplugin.mcp.id
import com.google.studiobot.agentsdk.permissions.PermissionChecker.Context
import com.google.studiobot.datamodel.icons.ToolIconEnum
import io.modelcontextprotocol.kotlin.sdk.client.Client

/**
 * Defaults come from mcpId, so for example mcpId `files` gives id `mcp.files`.
 */
class McpPermission(
  val mcpId: String,
  id: String = "mcp.$mcpId",
  displayName: String = "Use the $mcpId MCP server",
  hint: String =
      "Allow the agent to call tools from the $mcpId MCP server",
  icon: ToolIconEnum = ToolIconEnum.MCP,
) :
    Permission(
        id,
        displayName,
        hint,
        icon = icon,
    ) {

  override val defaultState: McpPermissionState = McpPermissionState()

  /**
   * With the default `*` tool list, match approves only if the stored allow list also holds `*`,
   * since `*` is looked up as a plain tool name.
   */
  class McpPermissionRequest(
      val mcpId: String,
      val tools: List<String> = listOf("*"),
  ) : AbstractPermissionRequest() {

    companion object {
      /**
       * Takes the server id from the client through the `id()` extension.
       */
      fun request(client: Client, tools: List<String>): McpPermissionRequest {
        return request(client.id(), tools)
      }

      fun request(mcpId: String, tools: List<String>) = McpPermissionRequest(mcpId, tools)
    }

    // For example, tools `[read, write]` on server `fs` take the last branch and read "run tools
    // read, write from MCP server fs".
    override fun displayName(): String =
        if (PermissionState.isAllMatch(tools)) {
          "The agent wants permission to run all tools from MCP server $mcpId"
        } else if (tools.size == 1) {
          "The agent wants permission to run tool ${tools[0]} from MCP server $mcpId"
        } else {
          "The agent wants permission to run tools ${tools.joinToString(", ")} from MCP server $mcpId"
        }

    // Builds a new McpPermission that uses only the default arguments, so its id is `mcp.<mcpId>`.
    override fun associatedPermissions(context: Context): List<Permission> {
      return listOf(McpPermission(mcpId))
    }

    override suspend fun getApprovalOptions(
        context: Context,
        brief: Boolean,
    ): ApprovalOptions {
      // This one instance supplies the icon and is also the key whose state the two lasting
      // options update.
      val permission = McpPermission(mcpId)
      // The first option is the default and approves only this call. "Always allow" adds the
      // requested tools to the stored allow list, and the last option adds `*` instead.
      return ApprovalOptionsImpl(
          context.project,
          this,
          permission,
          context.checker,
          permission.icon,
          buildString {
            // When brief is true, the wording changes and the closing question is left off.
            append(
                if (brief) "The agent also needs permission to use "
                else "The agent needs your permission to use ")
            if (PermissionState.isAllMatch(tools)) {
              append("all the tools")
            } else {
              // For example, `[a, b]` becomes `` `a` and `b` ``.
              tools.joinToString(" and ") { "`$it`" }.let { append(it) }
            }
            append(" from the MCP server `$mcpId`.")
            appendRationale(context)
            if (!brief) {
              append('\n')
              append("Allow agents to use `${mcpId}`'s tools?")
            }
          },
          options =
              listOf(
                  ApprovalOptionImpl(
                      "Allow",
                      "Allow using these tools once, but ask again next time",
                      isDefault = true,
                      onApprove = { PermissionDecision.APPROVED },
                  ),
                  ApprovalOptionImpl(
                      "Cancel and do not allow",
                      "Don't allow this time, but ask again next time",
                      onApprove = { PermissionDecision.DENIED },
                  ),
                  ApprovalOptionImpl(
                      "Always allow",
                      "Always allow using these tools from this server",
                      onApprove = {
                        context.checker.updateState(permission) { state ->
                          McpPermissionState.updateAllowedTools(state, tools)
                        }
                        PermissionDecision.APPROVED
                      },
                  ),
                  ApprovalOptionImpl(
                      "Allow all tools from $mcpId",
                      "Always allow using any tool from this server",
                      onApprove = {
                        context.checker.updateState(permission) { state ->
                          McpPermissionState.updateAllowedTools(state, listOf("*"))
                        }
                        PermissionDecision.APPROVED
                      },
                  ),
              ),
      )
    }
  }

  override suspend fun match(
      context: Context,
      request: PermissionRequest,
      state: PermissionState,
  ): PermissionDecision? {
    // Returning null leaves requests of other types, or for other servers, to other permissions.
    if (request !is McpPermissionRequest) {
      return null
    }
    if (mcpId != request.mcpId) {
      return null
    }
    // An explicit non-ASK decision wins over the per-tool allow list.
    if (state is SimplePermissionState && state.decision != PermissionDecision.ASK) {
      return state.decision
    }
    val mcpState = state.toMcpPermissionState()
    // A stored `*` approves any tool list.
    if (mcpState.allowedTools.contains("*")) {
      return PermissionDecision.APPROVED
    }
    // Every requested tool must be allowed. For example, allowed `{a}` and requested `[a, b]`
    // gives ASK, while an empty request list gives APPROVED.
    for (tool in request.tools) {
      if (!mcpState.allowedTools.contains(tool)) {
        return PermissionDecision.ASK
      }
    }
    return PermissionDecision.APPROVED
  }

  fun request(mcpId: String, tools: List<String>) = McpPermissionRequest(mcpId, tools)

  /**
   * Wraps one tool name in a one-element list.
   */
  fun request(mcpId: String, tool: String) = request(mcpId, listOf(tool))
}
