/*
 * With auto-approval off, an agent write_file call stays in ToolCallApprovals.pending, keyed by
 * tool call id, until approve or reject is called. The test takes the pending id, finds the
 * ToolCall chunk with the same id in the agent's messages, and checks the file and the execution
 * status in that chunk's response after each decision.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent

import com.android.studio.ml.bot.configuration.AgentSettings
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallApprovals
import com.google.aiplugin.agents.Response
import com.intellij.openapi.components.service
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer

/** Agent mode: a tool call shows as a card that waits for Accept or Reject, then the answer goes on. */
class AgentToolCallApprovalTest {
  /**
   * Flattens the chunks of all messages and keeps ToolCall chunks of any result type.
   */
  private fun toolCalls(messages: List<ComposeMessage>) = messages.flatMap { it.chunks }.filterIsInstance<ComposeChunk.ToolCall<*>>()

  @Test
  fun `a tool call waits for the user's Accept or Reject, and the answer goes on after it`() {
    // Turned off so that the call has to wait for a decision.
    AgentSettings.getInstance().setAutoApproveEnabled(false)
    ModelServer().start().use { server ->
      withServerModels(server, mapOf("src/Notes.md" to "old\n")) { project ->
        val notes = File(project.basePath, "src/Notes.md")
        val agent = project.service<ComposeAgentTimelineController>()
        val approvals = ToolCallApprovals.getInstance(project)

        val turn = agent.submitQuery("call write_file {\"absolutePath\": \"${notes.path}\", \"text\": \"new\\n\"}")
        // keys.single() also asserts that exactly one call is waiting.
        val waiting = withTimeout(30_000) { approvals.pending.first { it.isNotEmpty() } }.keys.single()
        // single() asserts that the timeline holds only this one tool call card.
        val card = toolCalls(agent.awaitMessages { toolCalls(it).any { call -> call.toolCallId == waiting } }).single()
        assertEquals("write_file", card.tool.name)
        assertEquals("old\n", notes.readText(), "nothing is written before the user accepts")

        // The turn started above can finish only after this approval, which is why join comes
        // after it.
        approvals.approve(waiting)
        withTimeout(30_000) { turn.join() }
        // Waits until the card has a response and the last message carries the answer's markdown.
        val done = agent.awaitMessages { messages -> toolCalls(messages).singleOrNull()?.response != null && messages.last().chunks.any { it is ComposeChunk.UnifiedMarkdown } }
        assertEquals(Response.ToolExecutionStatus.OK, toolCalls(done).single().response!!.executionStatus)
        assertEquals("new\n", notes.readText())

        // A rejected call leaves the file as it is, and the agent is told so.
        agent.submitQuery("call write_file {\"absolutePath\": \"${notes.path}\", \"text\": \"other\\n\"}")
        val second = withTimeout(30_000) { approvals.pending.first { it.isNotEmpty() } }.keys.single()
        approvals.reject(second)
        val rejected = agent.awaitMessages { messages -> toolCalls(messages).firstOrNull { it.toolCallId == second }?.response != null }
        // The rejected call reports ERR_USER_REJECTED_PROPOSAL, and the file keeps the text from
        // the first, approved call.
        assertEquals(Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, toolCalls(rejected).single { it.toolCallId == second }.response!!.executionStatus)
        assertEquals("new\n", notes.readText())
        // Rejecting removes the id from pending, leaving nothing waiting.
        assertFalse(approvals.pending.value.containsKey(second))
        assertTrue(approvals.pending.value.isEmpty())
      }
    }
  }
}
