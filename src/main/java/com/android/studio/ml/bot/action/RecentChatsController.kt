/*
 * Model of the recent-chats popup. init collects session events and active-chat changes, reloads
 * the sorted session list off the foreground thread, and publishes a new Loaded list each time.
 * select, delete and dismiss turn popup choices into ChatSessionAction values and pass them to
 * onChatSessionAction on the foreground context. All of this work runs in
 * applicationCoroutineScope, which dispose cancels.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.ActiveSessionInfo
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The recent-chats popup's model: the user's chats of one response mode, newest first, after a "new chat"
 * row; choosing or deleting one is handed to [onChatSessionAction].
 */
class RecentChatsController(
  private val project: Project,
  private val applicationCoroutineScope: CoroutineScope,
  private val backgroundDispatcher: CoroutineDispatcher,
  private val foregroundDispatcher: CoroutineContext,
  private val user: SessionManager.User,
  private val studioBotModel: ResponseMode,
  private val sessionManager: SessionManager,
  private val activeSessionInfo: StateFlow<ActiveSessionInfo?>,
  private val onChatSessionAction: (ChatSessionAction) -> Unit,
) : Disposable {
  /**
   * Starts as Initializing and becomes Loaded after the first query; only init writes it.
   */
  private val _recentChatsFlow = MutableStateFlow<RecentChatsState>(RecentChatsState.Initializing)
  val recentChatsFlow: StateFlow<RecentChatsState> = _recentChatsFlow.asStateFlow()

  init {
    // Session events are reduced to bare ticks, with one emitted at start so the list loads before
    // any event arrives; each tick or active-chat change triggers a reload.
    combine(sessionManager.eventFlow.map { }.onStart { emit(Unit) }, activeSessionInfo) { _, active -> active }
      .onEach { active ->
        val sessions =
          withContext(backgroundDispatcher) {
            // Queried on the background dispatcher, newest first by last update.
            sessionManager.availableSessions(user, studioBotModel).sortedByDescending { it.lastUpdateTimestamp }
          }
        val activeId = active?.sessionInfo?.id
        // Worked: with empty active chat B and sessions C, B, A, the rows are new chat (active),
        // C, A; if B is not empty, they are new chat, C, B (active), A.
        val items =
          listOf(ChatItem.NewChatItem(isActive = active == null || active.isEmpty)) +
            sessions
              // The active chat, while still empty, shows as the "new chat" row only.
              .filterNot { it.id == activeId && active?.isEmpty == true }
              .map { ChatItem.ChatSessionItem(it, isActive = it.id == activeId) }
        _recentChatsFlow.value = RecentChatsState.Loaded(items)
      }
      .launchIn(applicationCoroutineScope)
  }

  fun select(chatData: ChatData) {
    val action =
      when (chatData) {
        // A new chat always uses this controller's response mode.
        ChatData.NewChat -> ChatSessionAction.CreateNew(studioBotModel)
        is ChatData.Existing -> ChatSessionAction.SwitchTo(chatData.sessionInfo)
      }
    // The callback runs on the foreground context, not the caller's thread.
    applicationCoroutineScope.launch(foregroundDispatcher) { onChatSessionAction(action) }
  }

  fun delete(chatData: ChatData) {
    // Only existing chats can be deleted; the new-chat row is ignored.
    val sessionInfo = (chatData as? ChatData.Existing)?.sessionInfo ?: return
    // Whether the chat was active is read at call time, before the delete starts.
    val wasActive = sessionInfo.id == activeSessionInfo.value?.sessionInfo?.id
    applicationCoroutineScope.launch(backgroundDispatcher) {
      sessionManager.deleteSession(user, sessionInfo)
      // The callback hears of the deletion only after deleteSession returns; if deleteSession
      // throws, no Deleted action is sent.
      withContext(foregroundDispatcher) { onChatSessionAction(ChatSessionAction.Deleted(sessionInfo, wasActive)) }
    }
  }

  fun dismiss() {
    applicationCoroutineScope.launch(foregroundDispatcher) { onChatSessionAction(ChatSessionAction.Dismissed) }
  }

  override fun dispose() {
    // Stops the collection started in init and any pending select, delete or dismiss work.
    applicationCoroutineScope.cancel()
  }
}
