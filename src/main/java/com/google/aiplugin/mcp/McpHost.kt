package com.google.aiplugin.mcp

import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import java.util.Collections
import java.util.WeakHashMap

/** The MCP servers of the user's mcp.json, connected for a project, and their tools. */
interface McpHost {
  /** The tools of the connected servers, each with the client of its server. */
  val tools: Map<Tool, Client>

  /** Connects anew to the servers of the current config. */
  suspend fun reload()

  companion object {
    fun getInstance(project: Project): McpHost = project.getService(McpHost::class.java)
  }
}

private val clientIds: MutableMap<Client, String> = Collections.synchronizedMap(WeakHashMap())

/** Records [id] (the server's name in mcp.json) as this client's id. */
internal fun Client.setId(id: String) {
  clientIds[this] = id
}

/** The client's server name in mcp.json, or the name the server gave itself. */
fun Client.id(): String = clientIds[this] ?: serverVersion?.name ?: "mcp"

/** Connects the project's MCP servers when the project opens. */
class McpHostStartupActivity : com.intellij.openapi.startup.ProjectActivity {
  override suspend fun execute(project: Project) = McpHost.getInstance(project).reload()
}
