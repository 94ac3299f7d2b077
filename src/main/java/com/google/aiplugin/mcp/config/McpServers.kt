package com.google.aiplugin.mcp.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/** The content of mcp.json: the servers to connect to, the disabled ones, and what the registry said of them. */
@Serializable
data class McpServers(
  val mcpServers: Map<String, McpServerConfig> = emptyMap(),
  val disabledServers: Map<String, McpServerConfig> = emptyMap(),
  val mcpServersMetadata: Map<String, McpServerMetadata> = emptyMap(),
)

/** How to reach one server; the JSON form tells the kind by its key: `command`, `url` (SSE) or `httpUrl`. */
@Serializable(with = McpServerConfigSerializer::class)
sealed interface McpServerConfig

@Serializable
data class StdioMcpServerConfig(
  val command: String,
  val args: List<String> = emptyList(),
  val env: Map<String, String> = emptyMap(),
  val cwd: String? = null,
) : McpServerConfig

@Serializable
data class HttpSSEMcpServerConfig(
  val url: String,
  val headers: Map<String, String> = emptyMap(),
  val oauth: OAuthConfig? = null,
) : McpServerConfig

@Serializable
data class StreamableHttpMcpServerConfig(
  val httpUrl: String,
  val headers: Map<String, String> = emptyMap(),
  val oauth: OAuthConfig? = null,
) : McpServerConfig

@Serializable
data class OAuthConfig(val enabled: Boolean = false, val clientId: String? = null, val scopes: List<String> = emptyList())

/** What the registry told about an installed server. */
@Serializable
data class McpServerMetadata(val name: String, val title: String? = null, val description: String? = null)

object McpServerConfigSerializer : JsonContentPolymorphicSerializer<McpServerConfig>(McpServerConfig::class) {
  override fun selectDeserializer(element: JsonElement): KSerializer<out McpServerConfig> {
    val keys = element.jsonObject.keys
    return when {
      "command" in keys -> StdioMcpServerConfig.serializer()
      "httpUrl" in keys -> StreamableHttpMcpServerConfig.serializer()
      else -> HttpSSEMcpServerConfig.serializer()
    }
  }
}
