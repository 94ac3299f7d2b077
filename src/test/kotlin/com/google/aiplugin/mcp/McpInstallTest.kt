/*
 * Drives a marketplace install of a remote MCP server end to end against a stub HTTP server on the
 * loopback interface. The stub plays both the MCP endpoint and its OAuth authorization server.
 * /mcp answers 401 pointing at protected-resource metadata, which names the authorization server,
 * and that server's metadata gives the register, authorize and token endpoints. The install writes
 * the config, confirms the master toggle through the canned dialog answer, and follows that chain
 * until a token is stored.
 */
package com.google.aiplugin.mcp

import com.google.aiplugin.mcp.config.McpRegistryEntry
import com.google.aiplugin.mcp.config.McpServersConfigurable
import com.google.aiplugin.mcp.config.McpSettings
import com.intellij.openapi.ui.Messages
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/**
 * Installing a remote server from the marketplace: it goes into mcp.json, the master toggle is
 * confirmed, and the server's 401 starts the OAuth sign-in (the server here authorizes at once).
 */
class McpInstallTest {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  /**
   * A getter, so each use reads the port the server actually bound; port 0 above lets the system
   * pick any free one.
   */
  private val base get() = "http://127.0.0.1:${server.address.port}"

  private fun HttpExchange.reply(code: Int, body: String, vararg headers: Pair<String, String>) {
    headers.forEach { (k, v) -> responseHeaders.add(k, v) }
    val bytes = body.toByteArray()
    // A length of -1 tells HttpServer that no body follows, which the empty 401 and 302 replies
    // rely on.
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
  }

  init {
    server.createContext("/mcp") { it.reply(401, "", "WWW-Authenticate" to "Bearer resource_metadata=\"$base/.well-known/oauth-protected-resource\"") }
    server.createContext("/.well-known/oauth-protected-resource") { it.reply(200, """{"authorization_servers": ["$base"]}""") }
    server.createContext("/.well-known/oauth-authorization-server") {
      it.reply(200, """{"authorization_endpoint": "$base/authorize", "token_endpoint": "$base/token", "registration_endpoint": "$base/register"}""")
    }
    server.createContext("/register") { it.reply(201, """{"client_id": "client-1"}""") }
    server.createContext("/authorize") { exchange ->
      val redirect = exchange.requestURI.rawQuery.split('&').first { it.startsWith("redirect_uri=") }.substringAfter('=')
      // Sends the caller straight back to the decoded redirect_uri with code-1, so the sign-in
      // completes with no user involved.
      exchange.reply(302, "", "Location" to java.net.URLDecoder.decode(redirect, "UTF-8") + "?code=code-1")
    }
    server.createContext("/token") { exchange ->
      val form = exchange.requestBody.readAllBytes().decodeToString()
      // Only the expected code together with a PKCE code_verifier earns token-1; anything else
      // gets 400 and the final token assertion fails.
      if ("code=code-1" in form && "code_verifier=" in form) exchange.reply(200, """{"access_token": "token-1"}""") else exchange.reply(400, "{}")
    }
    server.start()
  }

  @AfterEach
  fun stop() {
    server.stop(0)
    // Messages.testAnswer is static, so the canned YES is cleared before other tests run.
    Messages.testAnswer = null
  }

  @Test
  fun `installs a remote server, confirms the master toggle and signs in`() {
    System.setProperty("standin.browser", "fetch")
    // Answers YES to the confirmation that turns the master toggle on, which starts off below.
    Messages.testAnswer = Messages.YES
    TestIde.withProject { project ->
      McpSettings.getInstance().mcpServersEnabled = false
      val configurable = McpServersConfigurable(project)
      val entry = McpRegistryEntry(name = "io.example/remote", title = "Remote", remotes = listOf(McpRegistryEntry.Remote("streamable-http", "$base/mcp")))

      runBlocking { configurable.install(entry) }

      val ui = configurable.uiState
      assertEquals(McpServersConfigurable.Tab.INSTALLED, ui.tab)
      assertTrue(ui.mcpServersEnabled)
      assertEquals("$base/mcp", (configurable.currentConfig!!.mcpServers["io.example/remote"] as com.google.aiplugin.mcp.config.StreamableHttpMcpServerConfig).httpUrl)
      // After the install the editor selection starts at the new server's quoted key, so the text
      // up to the colon is that key.
      assertEquals(ui.editorText.substring(ui.selection.start, ui.selection.end).substringBefore(':'), "\"io.example/remote\"")
      // The stored token-1 shows that the whole OAuth chain ran, from the 401 through registration
      // and code exchange.
      assertEquals("token-1", configurable.serverRegistry.registry.accessToken("io.example/remote"))
    }
  }
}
