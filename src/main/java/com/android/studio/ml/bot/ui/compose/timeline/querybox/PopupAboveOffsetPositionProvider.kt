package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places a popup so that its bottom-left corner is at [offset] from the anchor's top-left corner (the
 * popup opens above that point), kept inside the window.
 */
class PopupAboveOffsetPositionProvider(private val offset: IntOffset) : PopupPositionProvider {
  override fun calculatePosition(
    anchorBounds: IntRect,
    windowSize: IntSize,
    layoutDirection: LayoutDirection,
    popupContentSize: IntSize,
  ): IntOffset {
    val x = (anchorBounds.left + offset.x).coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
    val y = (anchorBounds.top + offset.y - popupContentSize.height).coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
    return IntOffset(x, y)
  }
}
