package com.google.studiobot.ui

/** The selected conversation's timeline: its items and the queued (steer) messages. */
data class TimelineUiState(
  val selectedConversationId: String? = null,
  val rootTrajectoryId: String? = null,
  val items: List<TimelineItemUiState> = emptyList(),
  val steerItems: List<TimelineItemUiState> = emptyList(),
  val isConversationRunning: Boolean = false,
) {
  /** The queued messages, shown below the items. */
  val pendingItems: List<TimelineItemUiState>
    get() = steerItems

  val isGenerating: Boolean
    get() = isConversationRunning
}
