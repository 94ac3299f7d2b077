/*
 * Submits one query through submitAndRecordStats and checks the stats it returns. The conversation
 * comes from a custom agent whose only tool set is READ_FILE, and it is configured with the local
 * model server before the query is sent. The query asks for a read_file_outline call on A.kt. The
 * callback collects progress lines in the order they arrive.
 */
package com.google.tools.aiplugin.editor.changereview

import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.permissions.PermissionPolicy
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.standInModel
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.harness.submitAndRecordStats
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** A review query's stats: its outcome, its events in order, and the progress lines it reported. */
class StatsCollectorTest {
  @Test
  fun `a review query's turn is recorded with its tool call and progress`() {
    ModelServer().start().use { server ->
      TestIde.withProject(mapOf("A.kt" to "class A\n")) { project ->
        // The user lets the agent work unasked.
        PermissionSettings.getPermissionSettings(project).apply { agentMode = PermissionPolicy.AgentMode.FULL_YOLO }.store()
        val conversation =
          ConversationManager.getInstance(project).createConversation(AgentConfigurations.customAgent(emptyList(), setOf(ToolSetId.READ_FILE), emptyList(), false))
        val progress = mutableListOf<String>()
        val stats =
          runBlocking {
            conversation.configureWith(standInModel(server.baseUrl), RunConfig(), GenerationConfig.defaultForAgent())
            conversation.submitAndRecordStats("call read_file_outline {\"absolutePath\": \"${project.basePath}/A.kt\"}") { progress += it }
          }
        // The whole stats record serves as the failure message.
        assertFalse(stats.isError, stats.toString())
        assertEquals(conversation.id, stats.conversationId)
        val events = stats.agentEvents.map { it.event }
        assertTrue(events.first() is ConversationEvent.UserQueryStarted && events.last() is ConversationEvent.UserQueryFinished, events.toString())
        // The turn must report running read_file_outline and exactly two waits for the model, no
        // more and no fewer.
        assertTrue("Running read_file_outline" in progress && progress.count { it == "Waiting for the model" } == 2, progress.toString())
        // Elapsed times never decrease along the event list. A list of one event has no pairs, so
        // it passes.
        assertTrue(stats.agentEvents.zipWithNext().all { (a, b) -> a.elapsed <= b.elapsed })
      }
    }
  }
}
