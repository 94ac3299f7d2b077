/*
 * Tests find_material_symbols_tool and the material_symbol_search sub-agent against icon metadata
 * served by a local ModelServer route. The route's URL reaches the tool through a system property.
 * The tool asks the user to pick among matches, so a daemon thread plays the user: it polls every
 * loaded conversation for pending RunUserRequest entries and answers each with "cottage". The
 * thread is interrupted once the calls return.
 */
package com.android.studio.ml.designer

import com.android.studio.ml.designer.compose.preview.agents.tools.material.RunUserRequest
import com.google.aiplugin.agents.tools.AgentToolRun
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.datamodel.tools.ToolSetId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import standin.modelserver.StandInResponse
import testsupport.TestIde
import kotlin.concurrent.thread

/** find_material_symbols_tool (the user picks among the best matches) and the material_symbol_search sub-agent. */
class MaterialSymbolToolsTest {
  /**
   * The body starts with a line that is not JSON, ahead of the JSON object. The expected results
   * show the tool reading past it to the four icons.
   */
  private val metadata =
    """)]}'
      |{"host": "fonts.gstatic.com", "icons": [
      |  {"name": "home", "tags": ["house", "place"]},
      |  {"name": "cottage", "tags": ["home", "house"]},
      |  {"name": "home_work", "tags": ["office"]},
      |  {"name": "settings", "tags": ["gear", "preferences"]}
      |]}""".trimMargin()

  @Test
  fun `symbols found by keyword, the user's pick answered, the search sub-agent finds one`() {
    ModelServer().start().use { server ->
      server.addRoute("GET", "/metadata/icons") { StandInResponse(body = metadata) }
      System.setProperty("material.icons.metadata.url", "${server.baseUrl}/metadata/icons")
      TestIde.withProject { project ->
        val user =
          thread(isDaemon = true) {
            try {
              // The loop ends only through InterruptedException, which Thread.sleep throws after
              // the finally block interrupts the thread.
              while (true) {
                val conversations = (ConversationManager.getInstance(project).conversationsState.value as? ConversationsState.Loaded)?.conversations.orEmpty()
                conversations.flatMap { it.state.value.userRequests.values }.filterIsInstance<RunUserRequest>().forEach { it.sendUserRequestResult("cottage") }
                Thread.sleep(20)
              }
            } catch (_: InterruptedException) {}
          }
        try {
          val steps =
            AgentToolRun(project, server, ToolSetId.defaultAgentToolList + ToolSetId.FIND_MATERIAL_SYMBOLS).ask(
              """
              call find_material_symbols_tool {"keywords": ["home"]}
              call find_material_symbols_tool {"keywords": ["zebra"]}
              call material_symbol_search {"query": "call find_material_symbols_tool {\"keywords\": [\"gear\"]}", "format": "xml"}
              """.trimIndent()
            )
          val (picked, none, searched) = steps.map { it.response.message }
          // The result holds only the picked symbol and its score, not every icon matching "home".
          assertEquals("""[{"name":"cottage","tags":["home","house"],"score":3}]""", picked)
          assertEquals("[]", none)
          // The sub-agent's query is itself a call line searching for "gear", which only the
          // settings icon carries as a tag.
          assertTrue(searched.contains("\"name\":\"settings\""), searched)
        } finally {
          user.interrupt()
        }
      }
    }
  }
}
