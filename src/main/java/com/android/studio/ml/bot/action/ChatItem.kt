package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.history.SessionInfo

/** A row of the recent-chats popup. */
sealed interface ChatItem {
  val isActive: Boolean

  /** Starts a new chat; active when the current chat has no messages yet. */
  data class NewChatItem(override val isActive: Boolean) : ChatItem

  data class ChatSessionItem(val sessionInfo: SessionInfo, override val isActive: Boolean) : ChatItem
}
