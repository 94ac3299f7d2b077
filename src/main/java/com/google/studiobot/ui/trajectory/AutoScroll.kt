package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/** While auto-scroll is on, keeps the timeline at its end as items are added or grow. */
suspend fun autoScrollEffect(isAutoScroll: MutableState<Boolean>, listState: LazyListState) {
  if (!isAutoScroll.value) return
  snapshotFlow { listState.layoutInfo.totalItemsCount to listState.canScrollForward }
    .collectLatest { (count, canScrollForward) ->
      if (isAutoScroll.value && count > 0 && canScrollForward) listState.scrollToItem(count - 1, Int.MAX_VALUE)
    }
}

/** Turns auto-scroll back on once the user scrolls to the end of the timeline. */
suspend fun listScrollEffect(listState: LazyListState, isAutoScroll: MutableState<Boolean>) {
  snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }
    .distinctUntilChanged()
    .collectLatest { (scrolling, canScrollForward) ->
      if (!scrolling && !canScrollForward && listState.layoutInfo.totalItemsCount > 0) isAutoScroll.value = true
    }
}

/** Dragging the scrollbar turns auto-scroll off. */
suspend fun scrollbarInteractionEffect(interactionSource: InteractionSource, isAutoScroll: MutableState<Boolean>) {
  interactionSource.interactions.collectLatest { if (it is DragInteraction.Start) isAutoScroll.value = false }
}

/** Scrolling with the wheel over the timeline turns auto-scroll off. */
suspend fun PointerInputScope.autoScrollPointerInput(isAutoScroll: MutableState<Boolean>) {
  awaitPointerEventScope {
    while (true) {
      val event = awaitPointerEvent()
      if (event.type == PointerEventType.Scroll && event.changes.any { it.scrollDelta.y < 0f }) isAutoScroll.value = false
    }
  }
}
