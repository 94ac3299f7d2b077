package com.google.aiplugin.mcp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A page of the MCP registry's server list. */
@Serializable
data class McpRegistryResponse(val servers: List<Envelope> = emptyList()) {
  @Serializable
  data class Envelope(val server: McpRegistryEntry, @Suppress("PropertyName") val _meta: Meta? = null)

  @Serializable
  data class Meta(
    @SerialName("io.modelcontextprotocol.registry/official") val official: Official? = null,
    @SerialName("io.modelcontextprotocol.registry/publisher-provided") val publisherProvided: McpRegistryEntry.PublisherProvided? = null,
  )

  @Serializable data class Official(val isLatest: Boolean = false, val status: String? = null, val updatedAt: String? = null)
}
