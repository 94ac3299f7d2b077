/*
 * Builds the top bar from the conversations' metadata: the selected conversation's title, and list
 * items ordered by BY_STATE, each with its flags and a short relative age. sortedByState uses the
 * same comparator, so other callers get the list's order.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.ui.ConversationListItemUiState
import com.google.studiobot.ui.OpenInNewTabButtonState
import com.google.studiobot.ui.TopBarUiState
import com.intellij.openapi.keymap.KeymapUtil

/** The top bar: the selected conversation's title and the recent-conversations list. */
object TopBarUiStateMapper {
  /**
   * The title comes from the unsorted list; a null or unknown selected id gives a null title and
   * an initial scroll index of 0.
   */
  fun map(
    conversations: List<ConversationMetadata>,
    selectedConversationId: String?,
    openInNewTabButtonState: OpenInNewTabButtonState,
    openConversationsInNewTab: Boolean,
    pendingConversations: Set<String>,
    isInEditorTab: Boolean,
  ): TopBarUiState {
    val sorted = conversations.sortedWith(BY_STATE)
    // Read once, so every item's age is measured from the same instant.
    val now = System.currentTimeMillis()
    return TopBarUiState(
      title = conversations.firstOrNull { it.id == selectedConversationId }?.title,
      conversations =
        sorted.map {
          // A conversation is unread only while pending and not selected, deletable only while not
          // running, and, in an editor tab, editable only if selected. The age uses
          // lastModificationTime when it is positive, else creationTime.
          ConversationListItemUiState(
            id = it.id,
            title = it.title,
            status = it.status,
            isSelected = it.id == selectedConversationId,
            hasUnreadResponse = it.id in pendingConversations && it.id != selectedConversationId,
            isDeletable = !it.status.isRunning,
            isOpenInNewTabEnabled = openConversationsInNewTab,
            isEditable = !isInEditorTab || it.id == selectedConversationId,
            relativeTimeText = relativeTime(now, it.timestamps.lastModificationTime.takeIf { t -> t > 0 } ?: it.timestamps.creationTime),
          )
        },
      newConversationShortcut = KeymapUtil.getShortcutText("StudioBot.NewConversation").ifEmpty { null },
      cycleConversationsShortcut = KeymapUtil.getShortcutText("StudioBot.CycleConversations").ifEmpty { null },
      openConversationsInNewTab = openConversationsInNewTab,
      openInNewTabButtonState = openInNewTabButtonState,
      initialFirstVisibleItemIndex = sorted.indexOfFirst { it.id == selectedConversationId }.coerceAtLeast(0),
    )
  }

  private fun relativeTime(now: Long, then: Long): String {
    // A time of zero or less gives empty text.
    if (then <= 0) return ""
    // Integer division truncates: 59,999 ms gives 0 and "now", 90 minutes gives "1h", and 1,500
    // minutes gives "1d". A time in the future gives a negative count, which also shows "now".
    val minutes = (now - then) / 60_000
    return when {
      minutes < 1 -> "now"
      minutes < 60 -> "${minutes}m"
      minutes < 24 * 60 -> "${minutes / 60}h"
      else -> "${minutes / (24 * 60)}d"
    }
  }

  /** Running conversations first, then the most recently used. */
  internal val BY_STATE: Comparator<ConversationMetadata> =
    compareByDescending<ConversationMetadata> { it.status.isRunning }
      .thenByDescending { maxOf(it.timestamps.lastUserQueryTime, it.timestamps.lastModificationTime, it.timestamps.creationTime) }
}

/** The conversations' metadata in the order the recent list shows them. */
fun List<Conversation>.sortedByState(): List<ConversationMetadata> = map { it.metadata.value }.sortedWith(TopBarUiStateMapper.BY_STATE)
