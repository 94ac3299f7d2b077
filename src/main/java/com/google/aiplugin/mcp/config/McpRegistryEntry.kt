package com.google.aiplugin.mcp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A server as the MCP registry lists it, with what the plug-in merged into it. */
@Serializable
data class McpRegistryEntry(
  val name: String,
  val title: String? = null,
  val description: String = "",
  val version: String? = null,
  val repository: Repository? = null,
  val packages: List<Package> = emptyList(),
  val remotes: List<Remote> = emptyList(),
  val publisher: String? = null,
  val license: String? = null,
  val lastUpdated: String? = null,
  val isOfficial: Boolean = false,
  val isActive: Boolean = true,
  @Suppress("PropertyName") val _meta: ServerMeta? = null,
) {
  @Serializable data class Repository(val url: String? = null, val source: String? = null)

  @Serializable
  data class Package(
    val identifier: String,
    val registryType: String? = null,
    val version: String? = null,
    val runtimeHint: String? = null,
    val environmentVariables: List<EnvironmentVariable> = emptyList(),
  )

  @Serializable data class EnvironmentVariable(val name: String, val description: String? = null, val isRequired: Boolean = false)

  @Serializable data class Remote(val type: String, val url: String)

  @Serializable
  data class ServerMeta(@SerialName("io.modelcontextprotocol.registry/publisher-provided") val publisherProvided: PublisherProvided? = null)

  @Serializable data class PublisherProvided(val publisher: String? = null, val license: String? = null)

  /**
   * The mcp.json config that runs this server: a remote endpoint if it has one, else its first
   * package whose runner is not filtered out (npm by npx, OCI by docker, PyPI by uvx).
   */
  fun toMcpServerConfig(filterNpx: Boolean, filterDocker: Boolean, filterPython: Boolean): McpServerConfig? {
    remotes.firstOrNull { it.type == "streamable-http" }?.let { return StreamableHttpMcpServerConfig(it.url) }
    remotes.firstOrNull { it.type == "sse" }?.let { return HttpSSEMcpServerConfig(it.url) }
    for (p in packages) {
      val id = if (p.version != null && p.registryType != "oci") "${p.identifier}@${p.version}" else p.identifier
      val env = p.environmentVariables.associate { it.name to "" }
      when (p.registryType) {
        "npm" -> if (!filterNpx) return StdioMcpServerConfig("npx", listOf("-y", id), env)
        "oci" -> if (!filterDocker) return StdioMcpServerConfig("docker", listOf("run", "-i", "--rm", p.identifier), env)
        "pypi" -> if (!filterPython) return StdioMcpServerConfig("uvx", listOf(p.identifier), env)
      }
    }
    return null
  }

  companion object {
    /** Official servers first, then by name. */
    val OFFICIAL_NAME_COMPARATOR: Comparator<McpRegistryEntry> =
      compareByDescending<McpRegistryEntry> { it.isOfficial }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title ?: it.name }
  }
}
