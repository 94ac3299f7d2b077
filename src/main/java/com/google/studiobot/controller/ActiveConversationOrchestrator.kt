package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationState
import com.google.studiobot.agentsdk.conversations.ConversationsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

/** The conversation a window shows and its latest state. */
data class ActiveConversation(val conversation: Conversation, val state: ConversationState)

/**
 * Keeps which conversation a window shows: [initialConversationId] once conversations are loaded,
 * else an empty one; then whatever is selected.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ActiveConversationOrchestrator(
  private val conversationManager: ConversationManager,
  private val scope: CoroutineScope,
  initialConversationId: String? = null,
) {
  private val selected = MutableStateFlow<Conversation?>(null)
  private val selectionCount = AtomicLong()
  private var shownSelection = 0L

  val activeConversation: StateFlow<ActiveConversation?> =
    selected
      .flatMapLatest { conversation ->
        conversation?.state?.map { ActiveConversation(conversation, it) } ?: flowOf(null)
      }
      .stateIn(scope, SharingStarted.Eagerly, null)

  val activeConversationId: StateFlow<String?> =
    selected.map { it?.id }.stateIn(scope, SharingStarted.Eagerly, null)

  init {
    selectConversation(
      initialConversationId?.let { ConversationSelection.ExistingConversation(it) }
        ?: ConversationSelection.EmptyConversation
    )
  }

  /** Shows [selection] (its steps loaded) once conversations are loaded; an unknown id selects nothing new. */
  fun selectConversation(selection: ConversationSelection) {
    val generation = selectionCount.incrementAndGet()
    scope.launch {
      conversationManager.conversationsState.filterIsInstance<ConversationsState.Loaded>().first()
      when (selection) {
        ConversationSelection.EmptyConversation -> show(generation, conversationManager.getOrCreateEmptyConversation())
        is ConversationSelection.ExistingConversation ->
          // A saved conversation comes with its metadata only; its steps are loaded as it is shown.
          conversationManager.getConversation(selection.id)?.let { if (show(generation, it)) it.hydrate() }
      }
    }
  }

  // A selection shows unless a later one has shown already; one of an unknown id blocks none.
  private fun show(generation: Long, conversation: Conversation): Boolean =
    synchronized(selected) {
      (generation > shownSelection).also { if (it) { shownSelection = generation; selected.value = conversation } }
    }
}
