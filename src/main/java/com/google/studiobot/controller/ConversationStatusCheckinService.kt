/*
 * Tracks which conversations have just finished running, so the recent list can mark them unread
 * until a window clears them. An init coroutine follows the conversation manager's state. Whenever
 * the loaded list changes, it switches to the combined metadata flows of every conversation and
 * compares each status with the one it last saw. The result lives in one state flow that the UI
 * reads, and clearStatus removes an id from it.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The conversations that finished a turn the user has not seen yet (shown as unread in the recent
 * list), until a window presents them ([clearStatus]).
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Service(Service.Level.PROJECT)
class ConversationStatusCheckinService(project: Project, scope: CoroutineScope) {
  private val pending = MutableStateFlow<Set<String>>(emptySet())

  val pendingStatusConversationsFlow: StateFlow<Set<String>> = pending

  init {
    scope.launch {
      // The last running flag seen per id, kept for the collector's lifetime. An id first seen
      // already idle is never counted as finished.
      val wasRunning = mutableMapOf<String, Boolean>()
      ConversationManager.getInstance(project)
        .conversationsState
        .flatMapLatest { state ->
          val conversations = (state as? ConversationsState.Loaded)?.conversations.orEmpty()
          // With no conversations, this emits one empty list instead of combining zero flows.
          if (conversations.isEmpty()) flowOf(emptyList())
          else combine(conversations.map { c -> c.metadata }) { it.toList() }
        }
        .collect { metadata ->
          metadata.forEach { m ->
            val running = m.status.isRunning
            // Only a running-to-not-running edge marks the id. For example, true then false adds
            // it, while false then false or true then true does not.
            if (wasRunning[m.id] == true && !running) pending.update { it + m.id }
            wasRunning[m.id] = running
          }
        }
    }
  }

  fun clearStatus(conversationId: String) {
    // Removing an id that is not pending leaves the set unchanged.
    pending.update { it - conversationId }
  }

  companion object {
    fun getInstance(project: Project): ConversationStatusCheckinService = project.getService(ConversationStatusCheckinService::class.java)
  }
}
