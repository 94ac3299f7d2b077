package com.android.studio.ml.bot.ui.compose

/** Test tags of the chat's screens, for UI tests to find their parts. */
object LayoutTags {
  object RecentChats {
    object Content {
      /** The "New Chat" row at [index] of the recent-chats list. */
      class NewChatItem private constructor(val index: Int) {
        val root: String = "chat.recentChats.content.newChat.$index.root"
        val title: String = "chat.recentChats.content.newChat.$index.title"
        val subtitle: String = "chat.recentChats.content.newChat.$index.subtitle"

        companion object {
          fun withIndex(index: Int): NewChatItem = NewChatItem(index)
        }
      }

      /** The row of a chat session at [index] of the recent-chats list. */
      class ChatSessionItem private constructor(val index: Int) {
        val root: String = "chat.recentChats.content.session.$index.root"
        val title: String = "chat.recentChats.content.session.$index.title"
        val subtitle: String = "chat.recentChats.content.session.$index.subtitle"
        val deleteButton: String = "chat.recentChats.content.session.$index.deleteButton"

        companion object {
          fun withIndex(index: Int): ChatSessionItem = ChatSessionItem(index)
        }
      }
    }
  }
}
