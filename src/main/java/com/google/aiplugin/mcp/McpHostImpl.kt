package com.google.aiplugin.mcp

import com.google.aiplugin.mcp.config.HttpSSEMcpServerConfig
import com.google.aiplugin.mcp.config.McpServerConfig
import com.google.aiplugin.mcp.config.McpServerRegistry
import com.google.aiplugin.mcp.config.McpSettings
import com.google.aiplugin.mcp.config.StdioMcpServerConfig
import com.google.aiplugin.mcp.config.StreamableHttpMcpServerConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.ktor.client.HttpClient
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.header
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.SseClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpClientTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.Json

/**
 * Connects the enabled servers of mcp.json through the MCP SDK's client and lists their tools. [scope] (the service's,
 * as long as the project is open) runs the reloads that the settings page starts.
 */
class McpHostImpl(private val project: Project, val scope: CoroutineScope) : McpHost, Disposable {
  private val clients = ConcurrentHashMap<String, Client>()
  private val processes = ConcurrentHashMap<String, Process>()
  private val httpClients = ConcurrentHashMap.newKeySet<HttpClient>()
  private val loadedTools = ConcurrentHashMap<Tool, Client>()

  /** The servers' sign-in state and the OAuth flow. */
  val registry = McpServerRegistry()

  override val tools: Map<Tool, Client>
    get() = loadedTools.toMap()

  override suspend fun reload() {
    close()
    val settings = McpSettings.getInstance()
    if (!settings.mcpServersEnabled) return
    for ((name, config) in settings.readConfig()?.mcpServers.orEmpty()) {
      try {
        val client = Client(Implementation(name = "studio", version = "1.0"))
        withTimeout(30_000) { client.connect(transport(name, config)) }
        client.setId(name)
        clients[name] = client
        client.listTools().tools.forEach { loadedTools[it] = client }
      } catch (e: Exception) {
        LOG.warn("Could not connect to MCP server $name", e)
      }
    }
  }

  private fun transport(name: String, config: McpServerConfig): Transport =
    when (config) {
      is StdioMcpServerConfig -> {
        val process =
          ProcessBuilder(listOf(config.command) + config.args)
            .apply { environment().putAll(config.env); config.cwd?.let { directory(File(it)) } ?: project.basePath?.let { directory(File(it)) } }
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        processes[name] = process
        StdioClientTransport(process.inputStream.asSource().buffered(), process.outputStream.asSink().buffered())
      }
      is HttpSSEMcpServerConfig ->
        SseClientTransport(httpClient(), config.url) { headers(name, config.headers).forEach { (k, v) -> header(k, v) } }
      is StreamableHttpMcpServerConfig ->
        StreamableHttpClientTransport(httpClient(), config.httpUrl) { headers(name, config.headers).forEach { (k, v) -> header(k, v) } }
    }

  private fun headers(name: String, configured: Map<String, String>): Map<String, String> =
    configured + listOfNotNull(registry.accessToken(name)?.let { "Authorization" to "Bearer $it" })

  private fun httpClient() = HttpClient { install(SSE) }.also { httpClients += it }

  private suspend fun close() {
    clients.values.forEach { runCatching { it.close() } }
    clients.clear()
    loadedTools.clear()
    processes.values.forEach { it.destroy() }
    processes.clear()
    httpClients.forEach { runCatching { it.close() } }
    httpClients.clear()
  }

  override fun dispose() {
    runBlocking { close() }
  }

  companion object {
    val LOG: Logger = Logger.getInstance(McpHostImpl::class.java)

    val mcpJson: Json = Json {
      ignoreUnknownKeys = true
      explicitNulls = false
      encodeDefaults = false
      isLenient = true
    }

    val prettyMcpJson: Json = Json(mcpJson) { prettyPrint = true }
  }
}
