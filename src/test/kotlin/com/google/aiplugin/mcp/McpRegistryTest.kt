/*
 * Checks the registry client against a stub registry on the loopback interface, and the settings
 * page that edits the registry URL. The stub answers every request under /v0.1/servers with the
 * same JSON and logs each URI. Query parameters are therefore asserted from the log, and all
 * filtering and version merging seen in the result happen on the client. The second test finds the
 * URL field by walking the page's Swing tree and saves it through apply.
 */
package com.google.aiplugin.mcp

import com.google.aiplugin.mcp.config.McpRegistryService
import com.google.aiplugin.mcp.config.McpServersConfigurable
import com.google.aiplugin.mcp.config.McpSettings
import com.sun.net.httpserver.HttpServer
import java.awt.Component
import java.awt.Container
import java.net.InetSocketAddress
import javax.swing.JTextField
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** Browsing and searching an MCP registry on this machine, as the registry URL setting names it. */
class McpRegistryTest {
  /**
   * Request URIs in arrival order; the search test expects exactly one.
   */
  private val requests = mutableListOf<String>()
  private val registry =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      // HttpServer matches contexts by path prefix, so requests carrying query strings reach this
      // handler too.
      createContext("/v0.1/servers") { exchange ->
        requests += exchange.requestURI.toString()
        val body = REGISTRY_JSON.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }

  @AfterEach
  fun stop() = registry.stop(0)

  @Test
  fun `searches the registry named by the setting, merging versions and dropping non-matches`() = runBlocking {
    TestIde.application()
    val settings = McpSettings.getInstance()
    settings.registryUrl = "http://127.0.0.1:${registry.address.port}"

    // The cast throws if the fetch yields anything other than Success, failing the test there.
    val result = McpRegistryService.getInstance().fetchServers(settings.registryUrl, "weather") as McpRegistryService.FetchResult.Success

    // The search term is sent twice, as both search and q.
    assertEquals("/v0.1/servers?search=weather&q=weather", requests.single())
    val weather = result.servers.single()
    assertEquals("io.example/weather", weather.name)
    // The latest version's fields win; packages of both versions are pooled; one inactive version makes it inactive.
    assertEquals("Weather v2", weather.title)
    // Packages are pooled in the order the versions appear in REGISTRY_JSON, so the deprecated
    // v1's package comes first.
    assertEquals(listOf("weather-mcp-old", "weather-mcp"), weather.packages.map { it.identifier })
    assertEquals(false, weather.isActive)
    assertEquals("Example Inc", weather.publisher)
  }

  @Test
  fun `a registry URL typed on the settings page is saved by OK`() {
    TestIde.withProject { project ->
      val settings = McpSettings.getInstance()
      val before = settings.registryUrl
      val page = McpServersConfigurable(project)
      // Collects fields depth-first, each parent before its children, so first() is the earliest
      // text field in component order.
      fun fields(c: Component): List<JTextField> = listOfNotNull(c as? JTextField) + ((c as? Container)?.components.orEmpty().flatMap { fields(it) })
      try {
        // The first text field is the registry's, in the page's top row.
        fields(page.createComponent()).first().text = "http://127.0.0.1:${registry.address.port}"
        // Setting the text alone marks the page modified; apply then writes it to McpSettings.
        assertTrue(page.isModified)
        page.apply()
        assertEquals("http://127.0.0.1:${registry.address.port}", settings.registryUrl)
      } finally {
        page.disposeUIResources()
        // McpSettings is application-wide, so the previous URL is put back even if an assertion
        // fails.
        settings.registryUrl = before
      }
    }
  }

  companion object {
    /**
     * Two entries share io.example/weather: v1 is not latest and deprecated, while v2 is latest,
     * active and carries the publisher. The files entry has weather nowhere in its name, title or
     * description, so the search drops it.
     */
    val REGISTRY_JSON =
      """
      {"servers": [
        {"server": {"name": "io.example/weather", "title": "Weather v1", "description": "Weather forecasts",
                    "packages": [{"identifier": "weather-mcp-old", "registryType": "npm"}]},
         "_meta": {"io.modelcontextprotocol.registry/official": {"isLatest": false, "status": "deprecated"}}},
        {"server": {"name": "io.example/weather", "title": "Weather v2", "description": "Weather forecasts",
                    "packages": [{"identifier": "weather-mcp", "registryType": "npm"}]},
         "_meta": {"io.modelcontextprotocol.registry/official": {"isLatest": true, "status": "active", "updatedAt": "2026-01-02"},
                   "io.modelcontextprotocol.registry/publisher-provided": {"publisher": "Example Inc"}}},
        {"server": {"name": "io.example/files", "title": "Files", "description": "Reads files",
                    "remotes": [{"type": "streamable-http", "url": "http://127.0.0.1:1/mcp"}]}}
      ]}
      """.trimIndent()
  }
}
