/*
 * A timeline is either still loading or showing its messages along with its receiving and query
 * state.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage

/** What a timeline shows. */
sealed interface TimelineState {
  data object Loading : TimelineState

  data class Content(
    val messages: List<ComposeMessage>,
    val isBusyReceiving: Boolean,
    val queryState: CancellableQueryState,
  ) : TimelineState
}
