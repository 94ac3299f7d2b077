// The stand-in IDE's `ask TEXT` input line: what a user types into the assistant's query box and sends. With the
// V2 flag it goes to the trajectory tool window (through ChatInteractionService, as IDE features send queries);
// otherwise to the V1 chat's timeline (as its query box sends it). It waits for the turn to end and prints its steps.
package standin.ide

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.impl.tools.AskUserRequest
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.getTrajectoryEntries
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

object AskCommand {
  private const val TIMEOUT_MS = 120_000L

  fun ask(project: Project, text: String) {
    if (StudioBotFlags.getInstance().isV2UiEnabled) askTrajectory(project, text) else askTimeline(project, text)
  }

  private fun askTrajectory(project: Project, text: String) {
    val result = runBlocking { ChatInteractionService.getInstance(project).submitQueryInToolWindow(text) }
    val id = (result as? ChatInToolWindowResult.Submitted)?.conversationId ?: return println("ask: not sent: $result")
    val conversation = { ConversationManager.getInstance(project).getConversation(id) }
    val ended = waitFor {
      val state = conversation()?.state?.value ?: return@waitFor false
      state.trajectory.steps.any { it is UserQueryStep && it.text == text } && state.status != ConversationStatus.RUNNING
    }
    val state = conversation()?.state?.value
    if (!ended) println("ask: still ${state?.status ?: "not started"} after ${TIMEOUT_MS / 1000} s")
    if (state?.status == ConversationStatus.WAITING_FOR_USER) {
      println("ask: waiting for the user's answer in the tool window: " + state.userRequests.values.joinToString { (it as? AskUserRequest)?.let { q -> "${q.question} ${q.options}" } ?: it.javaClass.simpleName })
    }
    state?.let { getTrajectoryEntries(it.trajectory, 1).forEach { entry -> println("ask: ${entry.role}: ${entry.text}") } }
  }

  /** Sends [text] as the V1 chat's query box does (slash commands included) and prints the messages it added. */
  private fun askTimeline(project: Project, text: String) {
    val timeline = project.service<ComposeChatTimelineController>()
    fun messages() = (timeline.timelineState.value as? TimelineState.Content)?.messages.orEmpty()
    timeline.currentSession()
    runBlocking { timeline.awaitListening() }
    val session = timeline.activeSessionInfo.value?.sessionInfo?.id
    val before = messages()
    val job = timeline.submitQuery(text)
    val ended = waitFor { job.isCompleted && (timeline.timelineState.value as? TimelineState.Content)?.isBusyReceiving == false }
    if (!ended) println("ask: no answer after ${TIMEOUT_MS / 1000} s")
    // A command that opened another chat (/clear, /import) shows that chat's messages.
    val shown = messages()
    val added = if (timeline.activeSessionInfo.value?.sessionInfo?.id == session) shown.drop(before.size) else shown
    if (added.isEmpty()) println("ask: the chat shows ${timeline.activeSessionInfo.value?.sessionInfo?.title}")
    added.forEach { message ->
      val role = if (message is ComposeMessage.UserQuestion) "User" else "Agent"
      message.chunks.forEach { chunk -> println("ask: $role: ${chunk.text()}") }
    }
  }

  private fun ComposeChunk.text(): String =
    when (this) {
      is ComposeChunk.Text -> text
      is ComposeChunk.Markdown -> rawMarkdown
      is ComposeChunk.UnifiedMarkdown -> chunks.filterNot { it is ComposeChunk.UnifiedMarkdown }.joinToString("\n") { it.text() }.ifEmpty { rawMarkdown }
      is ComposeChunk.ToolCall<*> -> "tool call ${args}" + (response?.let { " -> $it" } ?: "")
      else -> javaClass.simpleName
    }

  private fun waitFor(condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + TIMEOUT_MS
    while (System.currentTimeMillis() < deadline) {
      if (condition()) return true
      Thread.sleep(200)
    }
    return condition()
  }
}
