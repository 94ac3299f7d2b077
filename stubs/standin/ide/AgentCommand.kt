// The stand-in IDE's input lines for the V1 chat in agent mode, what a user does by mouse in the tool window:
// `agent TEXT` (Agent mode chosen, TEXT sent from the query box), `accept` / `reject` (the buttons of the tool
// calls waiting on their cards), `changes` (the changes drawer's list), `revert` (the drawer's Revert all).
// Each prints the turn's new messages once it ends or waits for the user.
package standin.ide

import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineMode
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallApprovals
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Job

object AgentCommand {
  private var turn: Job? = null
  private var turnStart = 0
  private val printed = mutableListOf<String>()

  fun run(project: Project, word: String, text: String) {
    val agent = project.service<ComposeAgentTimelineController>()
    val approvals = ToolCallApprovals.getInstance(project)
    val drawer = AgentChangesDrawerState.getInstance(project)
    val sessionId = { agent.activeSessionInfo.value?.sessionInfo?.id.orEmpty() }
    when (word) {
      "agent" -> {
        ComposeChatToolWindowController.getInstance(project).chatMode.value = ComposeTimelineMode.Agent
        turnStart = messages(agent).size
        printed.clear()
        turn = agent.submitQuery(text)
      }
      "accept" -> approvals.pending.value.keys.forEach { approvals.approve(it) }
      "reject" -> approvals.pending.value.keys.forEach { approvals.reject(it) }
      "changes" -> drawer.changesFlow(sessionId()).value.forEach { println("changes: ${it.relativePath} +${it.plus} -${it.minus}") }.also { return }
      "revert" ->
        ApplicationManager.getApplication().invokeAndWait {
          drawer.rollbackChangesForTrajectory(sessionId())
          FileDocumentManager.getInstance().saveAllDocuments()
        }.also { return println("revert: done, ${drawer.changesFlow(sessionId()).value.size} change(s) left") }
    }
    val deadline = System.currentTimeMillis() + 120_000
    while (System.currentTimeMillis() < deadline && turn?.isActive == true && approvals.pending.value.isEmpty()) Thread.sleep(200)
    Thread.sleep(500)
    // Lines already printed for this turn (a tool call's card changes in place) are not repeated.
    val lines = messages(agent).drop(turnStart).flatMap { it.chunks }.map { "agent: ${describe(it)}" }
    lines.filterNot { it in printed }.forEach { println(it) }
    printed.addAll(lines)
    if (approvals.pending.value.isNotEmpty()) println("agent: waiting for Accept or Reject of ${approvals.pending.value.size} tool call(s)")
  }

  private fun messages(agent: ComposeAgentTimelineController) = (agent.timelineState.value as? TimelineState.Content)?.messages.orEmpty()

  private fun describe(chunk: ComposeChunk): String =
    when (chunk) {
      is ComposeChunk.Text -> "User: ${chunk.text}"
      is ComposeChunk.UnifiedMarkdown -> "Agent: ${chunk.rawMarkdown}"
      is ComposeChunk.ToolCall<*> -> "Tool call ${chunk.tool.name} ${chunk.args.keys} -> ${chunk.response?.executionStatus ?: "waiting"}"
      else -> chunk.javaClass.simpleName
    }
}
