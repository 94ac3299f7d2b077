/*
 * The first test types an mcp.json into the MCP settings page and presses OK, then closes the
 * page. It checks that the host connects the stdio server and lists its one tool, and that an
 * agent turn can call that tool under its mcp__server__tool name. The test starts the server as a
 * child process of the running JVM. The second test checks schema-driven argument serialization:
 * optional properties of a nested object may be left out.
 */
package com.google.aiplugin.mcp

import com.google.aiplugin.mcp.config.McpServersConfigurable
import com.google.aiplugin.mcp.config.McpSettings
import com.google.aiplugin.mcp.tools.serializeArgs
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import com.google.aiplugin.agents.tools.AgentToolRun
import kotlinx.coroutines.runBlocking
import standin.modelserver.ModelServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde
import testsupport.waitFor

/** The MCP host connects the servers of mcp.json (as the settings page's OK saves it) through the MCP SDK and lists their tools. */
class McpHostTest {
  @Test
  fun `connects a stdio server of mcp json on the settings page's OK, and the model calls its tool through the schema bridge`() {
    // This is the java binary of the running JVM, so the server runs on the same runtime as the
    // test.
    val java = File(System.getProperty("java.home"), "bin/java").path
    // Backslashes are doubled because the classpath is placed inside a JSON string literal below.
    val classpath = System.getProperty("java.class.path").replace("\\", "\\\\")
    TestIde.withProject { project ->
      val settings = McpSettings.getInstance()
      val page = McpServersConfigurable(project)
      // The editor text defines one server, "calc", whose command runs mcptest.AddServerKt on the
      // test classpath.
      page.updateUiState { it.copy(editorText = """{"mcpServers": {"calc": {"command": "$java", "args": ["-cp", "$classpath", "mcptest.AddServerKt"]}}}""", mcpServersEnabled = true) }
      try {
        // OK on the settings page, which is then closed: the servers connect all the same.
        page.apply()
        // Disposing the page right after apply shows that the connection does not depend on the
        // page staying open.
        page.disposeUIResources()
        val host = McpHost.getInstance(project)
        // The connection does not happen at once, so the test waits until the host lists tools.
        waitFor("the server's tools") { host.tools.isNotEmpty() }
        // The server must expose exactly one tool; each entry maps a tool to the client of its
        // server.
        val (tool, client) = host.tools.entries.single()
        assertEquals("add", tool.name)
        assertEquals("calc", client.id())
        val call = ModelServer().start().use { server ->
          AgentToolRun(project, server, emptySet(), includeMcpTools = true).ask("""call mcp__calc__add {"a": 2, "b": 3}""").single()
        }
        // The reply is the sum: 2 + 3 gives "5".
        assertEquals("5", call.response.message)
        // Its step names the tool and its server.
        assertEquals("Ran add (MCP server calc)", call.payload?.completedDisplayText)
      } finally {
        settings.mcpServersEnabled = false
        // Reloading after disabling servers makes the host apply the disabled setting before later
        // tests.
        runBlocking { McpHost.getInstance(project).reload() }
      }
    }
  }

  @Test
  fun `an object argument of an MCP tool may leave out the properties its schema does not require`() {
    // The schema has one object property, file, which requires path and leaves encoding optional.
    val schema =
      ToolSchema(
        properties =
          buildJsonObject {
            putJsonObject("file") {
              put("type", "object")
              putJsonObject("properties") {
                putJsonObject("path") { put("type", "string") }
                putJsonObject("encoding") { put("type", "string") }
              }
              putJsonArray("required") { add("path") }
            }
          },
      )
    // Only path is given. serializeArgs must accept this and build {"file": {"path": "a.txt"}}
    // without encoding.
    assertEquals(mapOf("file" to buildJsonObject { put("path", "a.txt") }), schema.serializeArgs(mapOf("file" to mapOf("path" to "a.txt"))))
  }
}
