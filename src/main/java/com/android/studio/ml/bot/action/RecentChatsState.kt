package com.android.studio.ml.bot.action

/** What the recent-chats popup shows. */
sealed interface RecentChatsState {
  data object Initializing : RecentChatsState

  data class Loaded(val items: List<ChatItem>) : RecentChatsState
}
