package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.studio.ml.bot.configuration.AgentSettings
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The approvals of the agent's tool calls in the chat timeline: a call of a chat session that a timeline
 * shows waits for the user's Accept or Reject on its card, unless the agent options approve tool calls
 * automatically. Calls of other agent runs are not asked about here.
 */
@Service(Service.Level.PROJECT)
class ToolCallApprovals(@Suppress("unused") private val project: Project) {
  private val sessions = ConcurrentHashMap.newKeySet<String>()
  private val _pending = MutableStateFlow<Map<String, CompletableDeferred<ApprovalStatus.Decision>>>(emptyMap())

  /** The tool calls (by id) waiting for the user's decision. */
  val pending: StateFlow<Map<String, CompletableDeferred<ApprovalStatus.Decision>>> = _pending.asStateFlow()

  /** The tool calls of chat session [sessionId] are asked about in its timeline from now on. */
  fun showsSession(sessionId: String) {
    sessions.add(sessionId)
  }

  /** Who approves tool call [toolCallId] of session [sessionId]: its timeline card, when a timeline shows it. */
  fun providerFor(sessionId: String, toolCallId: String): UserApprovalProvider? {
    if (sessionId !in sessions) return null
    return object : UserApprovalProvider {
      override val approvalStatus: ApprovalStatus
        get() = if (AgentSettings.getInstance().isAutoApproveEnabled().value) ApprovalStatus.AutoApproved else ApprovalStatus.AskForPermission()

      override suspend fun waitForApprovalDecision(): ApprovalStatus.Decision {
        val decision = CompletableDeferred<ApprovalStatus.Decision>()
        _pending.update { it + (toolCallId to decision) }
        try {
          return decision.await()
        } finally {
          _pending.update { it - toolCallId }
        }
      }
    }
  }

  fun approve(toolCallId: String) = decide(toolCallId, ApprovalStatus.ManuallyApproved)

  fun reject(toolCallId: String) = decide(toolCallId, ApprovalStatus.Rejected)

  /** Approves [toolCallId] and every later tool call (the agent options' auto-approve turned on). */
  fun approveAll(toolCallId: String) {
    AgentSettings.getInstance().setAutoApproveEnabled(true)
    decide(toolCallId, ApprovalStatus.AutoApproved)
  }

  private fun decide(toolCallId: String, decision: ApprovalStatus.Decision) {
    _pending.value[toolCallId]?.complete(decision)
  }

  companion object {
    fun getInstance(project: Project): ToolCallApprovals = project.getService(ToolCallApprovals::class.java)
  }
}
