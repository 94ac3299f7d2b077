package com.android.studio.ml.journeys.view.composableutils

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/** [content] when [show], else a blank of the same [modifier] (so the row keeps its layout). */
@Composable
fun ShowOrHideComponentWithSpace(show: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  if (show) Box(modifier) { content() } else Spacer(modifier)
}

/** A red outline on each part of the journey rows, with -Djourneys.debug.borders=true (layout debugging). */
fun Modifier.insetBorderForDebugging(): Modifier =
  if (System.getProperty("journeys.debug.borders").toBoolean()) border(1.dp, Color.Red) else this

/**
 * Lets a row of a lazy list be dragged to another place: on release, [onMove] gets the row's index
 * and the index of the row under the drop point (within the [numItems] rows).
 */
fun Modifier.onLazyListItemDraggable(
  lazyListState: LazyListState,
  itemIndex: Int,
  key: Any,
  numItems: Int,
  onMove: (from: Int, to: Int) -> Unit,
): Modifier =
  pointerInput(key, itemIndex, numItems) {
    var dragged = 0f
    detectDragGestures(
      onDragStart = { dragged = 0f },
      onDragEnd = {
        val items = lazyListState.layoutInfo.visibleItemsInfo
        val from = items.firstOrNull { it.index == itemIndex } ?: return@detectDragGestures
        val dropAt = from.offset + from.size / 2 + dragged
        val to = (items.firstOrNull { dropAt >= it.offset && dropAt < it.offset + it.size }?.index
          ?: if (dragged < 0) 0 else numItems - 1).coerceIn(0, numItems - 1)
        if (to != itemIndex) onMove(itemIndex, to)
      },
      onDrag = { change, amount ->
        change.consume()
        dragged += amount.y
      },
    )
  }
