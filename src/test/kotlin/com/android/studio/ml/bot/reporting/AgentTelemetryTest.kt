/*
 * Checks the telemetry an agent turn sends when the agent calls a sub-agent. A custom agent with a
 * sub-agent named "helper" is run against a local model server with a query that calls helper,
 * whose task calls `hand_off`. The test collects the recorded "gemini.telemetry" events. It checks
 * the helper's tool span, the parent link of the sub-agent's own call, that a request carried
 * messages, and the first response's latency and model name. Usage tracking is switched on for the
 * test and switched off in `finally`.
 */
package com.android.studio.ml.bot.reporting

import com.android.studio.ml.GeminiTelemetryEvent
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.standInModel
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.analytics.UsageTrackingManagementService
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** Agent telemetry: an agent turn with a tool call reports its model requests, answers and tool span. */
class AgentTelemetryTest {
  @Test
  fun `an agent turn reports requests, answers and its tool call`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        UsageTrackingManagementService.getInstance().setTrackingPreference(true)
        val tracker = UsageTrackerService.getInstance()
        // Clearing the list drops events from earlier tests so the filters below see only this
        // turn.
        tracker.sentEvents.clear()
        try {
          // A custom agent with no tools, rules or extra settings, given a single sub-agent named
          // "helper".
          val config = AgentConfigurations.customAgent(emptyList(), emptySet(), emptyList(), false).copy(subAgents = listOf(AgentConfiguration(name = "helper")))
          val conversation = ConversationManager.getInstance(project).createConversation(config)
          runBlocking {
            // The model is pointed at the local server's base URL.
            conversation.configureWith(standInModel(server.baseUrl), RunConfig(), GenerationConfig.defaultForAgent())
            // The query is a nested call: helper is given a task that itself calls `hand_off` with
            // the result "done".
            conversation.submitUserQuery("""call helper {"task": "call hand_off {\"result\": \"done\"}"}""")
          }
          // Each tracked event carries its `GeminiTelemetryEvent` under the "event" key of its
          // data.
          val events = tracker.sentEvents.filter { it.name == "gemini.telemetry" }.map { it.data["event"] as GeminiTelemetryEvent }

          // `single` requires exactly one span named "helper"; that span must have succeeded,
          // returned a sub-agent result, and belong to this conversation.
          val span = events.filterIsInstance<GeminiTelemetryEvent.AgentEvent>().single { it.spanEvent.name == "helper" }
          assertEquals(GeminiTelemetryEvent.ToolExecutionSpan.ExecutionStatus.SUCCESS, span.spanEvent.executionStatus)
          assertEquals(GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.SUB_AGENT_RESULT, span.spanEvent.toolResponseStatus)
          assertEquals(conversation.id, span.agentEvent.conversationId)
          // The sub-agent's own calls name the top-level trajectory as their parent.
          assertTrue(events.filterIsInstance<GeminiTelemetryEvent.AgentEvent>().any { it.spanEvent.name == "hand_off" && it.agentEvent.parentTrajectoryId == conversation.id })

          // `server` here names the server-side events and shadows the ModelServer from the
          // enclosing `use`.
          val server = events.filterIsInstance<GeminiTelemetryEvent.ServerEvent>()
          // At least one request must have carried one or more messages; a missing request event
          // counts as zero.
          assertTrue(server.any { (it.requestEvent?.numMessages ?: 0) > 0 })
          // `first()` fails if no server event has a response part.
          val response = server.mapNotNull { it.responseEvent }.first()
          assertNotNull(response.latency)
          // A user's own endpoint's model is logged only as "custom".
          assertEquals("custom", response.responseModel)
        } finally {
          UsageTrackingManagementService.getInstance().setTrackingPreference(false)
        }
      }
    }
  }
}
