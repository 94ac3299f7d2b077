/*
 * Drives a controller through two tool calls that stop for the user. In supervised mode, a
 * run_shell_command whose second line makes the supervisor answer REVIEW leaves a pending approval
 * with the explanation; resolving it as approved lets the command run and create the file. An
 * ask_user call then shows its question and options, and choosing an option sends the answer back,
 * so the model's last response contains it. The two private helpers extract the pending approval
 * or the question from a tool-call timeline item and return null for anything else.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionPolicy
import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.awaitTimeline
import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.withController
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.UserRequestUiState
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** What the user answers in the timeline while a tool waits: the supervisor's verdict overridden, the agent's question. */
class TrajectoryAnswersTest {
  @Test
  fun `the user approves a command the supervisor sent for review`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        PermissionPolicy.agentMode = PermissionPolicy.AgentMode.AGENT_SUPERVISION
        // agentMode is process-wide, so the finally restores STRICT.
        try {
          withController(project, server) { controller ->
            val made = File(project.basePath, "made.txt")
            // The supervisor's model call carries the command, whose second line sets the stand-in's verdict.
            controller.handleEvent(TrajectoryEvent.SubmitQuery("call run_shell_command {\"command\": \"touch made.txt\\nreply: REVIEW creates a file\"}"))
            // Waits for a pending approval that already carries an explanation, meaning the
            // supervisor's REVIEW verdict has arrived.
            val waiting = controller.awaitTimeline { t -> t.items.any { it.pendingApproval()?.supervisionExplanation != null } }
            assertEquals("creates a file", waiting.items.firstNotNullOf { it.pendingApproval() }.supervisionExplanation)
            // The command has not run while the approval is pending.
            assertFalse(made.exists())

            // ResolveSupervision overrides the verdict; with Approved the shell command runs and
            // the turn goes on to its footer.
            controller.handleEvent(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.ResolveSupervision(PermissionDecision.Approved("Manually approved"))))
            controller.awaitTimeline { !it.isConversationRunning && it.items.any { i -> i is TimelineItemUiState.ModelFooter } }
            assertTrue(made.exists())
          }
        } finally {
          PermissionPolicy.agentMode = PermissionPolicy.AgentMode.STRICT
        }
      }
    }
  }

  @Test
  fun `the agent's question is answered in the timeline and the answer goes back to the model`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        withController(project, server) { controller ->
          controller.handleEvent(TrajectoryEvent.SubmitQuery("call ask_user {\"question\": \"Which colour?\", \"options\": [\"Red\", \"Blue\"]}"))
          // The question shows as the tool call's user request while the run waits.
          val waiting = controller.awaitTimeline { t -> t.items.any { it.question() != null } }
          val question = waiting.items.firstNotNullOf { it.question() }
          // The question and its options reach the UI exactly as the call gave them.
          assertEquals("Which colour?", question.question)
          assertEquals(listOf("Red", "Blue"), question.options)

          // As the panel's Continue sends the choices picked.
          question.onChoice(listOf("Blue"))
          // The chosen option goes back as the tool's result, and the model's next response quotes
          // it.
          val done = controller.awaitTimeline { !it.isConversationRunning && it.items.any { i -> i is TimelineItemUiState.ModelFooter } }
          val answer = done.items.filterIsInstance<TimelineItemUiState.ModelResponse>().last()
          assertTrue(answer.markdown!!.rawMarkdown.contains("The user answered: Blue"), answer.markdown!!.rawMarkdown)
        }
      }
    }
  }

  /**
   * Null for any item that is not a tool call or whose request is not a question.
   */
  private fun TimelineItemUiState.question(): UserRequestUiState.AskUserUiState? =
    (this as? TimelineItemUiState.ToolCall)?.userRequest as? UserRequestUiState.AskUserUiState

  /**
   * Null unless the item is a tool call whose permission request is still pending.
   */
  private fun TimelineItemUiState.pendingApproval(): PermissionsApprovalUiState.Pending? =
    ((this as? TimelineItemUiState.ToolCall)?.userRequest as? UserRequestUiState.PermissionRequestUiState)?.approvalState as? PermissionsApprovalUiState.Pending
}
