package com.google.aiplugin.mcp

import com.google.aiplugin.mcp.config.McpSettings
import java.io.File
import com.google.aiplugin.agents.tools.AgentToolRun
import kotlinx.coroutines.runBlocking
import standin.modelserver.ModelServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The MCP host connects the servers of mcp.json through the MCP SDK and lists their tools. */
class McpHostTest {
  @Test
  fun `connects a stdio server from mcp json, and the model calls its tool through the schema bridge`() {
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
        }
        val call = ModelServer().start().use { server ->
          AgentToolRun(project, server, emptySet(), includeMcpTools = true).ask("""call mcp__calc__add {"a": 2, "b": 3}""").single()
        }
        assertEquals("5", call.response.message)
      } finally {
        settings.mcpServersEnabled = false
        runBlocking { McpHost.getInstance(project).reload() }
      }
    }
  }
}
