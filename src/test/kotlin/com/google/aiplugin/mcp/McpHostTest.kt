package com.google.aiplugin.mcp

import com.google.aiplugin.mcp.config.McpSettings
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The MCP host connects the servers of mcp.json through the MCP SDK and lists their tools. */
class McpHostTest {
  @Test
  fun `connects a stdio server from mcp json and calls its tool`() {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val classpath = System.getProperty("java.class.path").replace("\\", "\\\\")
    TestIde.withProject { project ->
      val settings = McpSettings.getInstance()
      settings.writeConfigText("""{"mcpServers": {"calc": {"command": "$java", "args": ["-cp", "$classpath", "mcptest.AddServerKt"]}}}""")
      settings.mcpServersEnabled = true
      try {
        runBlocking {
          val host = McpHost.getInstance(project)
          host.reload()
          val (tool, client) = host.tools.entries.single()
          assertEquals("add", tool.name)
          assertEquals("calc", client.id())
          val result = client.callTool(tool.name, mapOf("a" to 2, "b" to 3))
          assertEquals("5", (result.content.single() as TextContent).text)
        }
      } finally {
        settings.mcpServersEnabled = false
        runBlocking { McpHost.getInstance(project).reload() }
      }
    }
  }
}
