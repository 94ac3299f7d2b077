/*
 * Draws the content first, then lays a fixed 16 dp gradient band over the top edge once scrolled
 * past the start, and over the bottom edge while more lies below. The ScrollState overload wraps
 * its state in a scrollbar adapter and delegates to the adapter version.
 */
package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Fades content into [color] at the top and bottom edges while there is more to scroll that way. */
fun Modifier.verticalScrollScrim(adapter: ScrollbarAdapter, color: Color): Modifier =
  drawWithContent {
    drawContent()
    val height = 16.dp.toPx()
    if (adapter.scrollOffset > 0.0) {
      drawRect(Brush.verticalGradient(listOf(color, Color.Transparent), startY = 0f, endY = height), Offset.Zero, Size(size.width, height))
    }
    // The half-pixel margin hides the bottom band when the offset stops a fraction short of the
    // end. For example, content 1000 with viewport 600 gives 399.5, so an offset of 399.7 counts
    // as at the end.
    if (adapter.scrollOffset < adapter.contentSize - adapter.viewportSize - 0.5) {
      drawRect(
        Brush.verticalGradient(listOf(Color.Transparent, color), startY = size.height - height, endY = size.height),
        Offset(0f, size.height - height),
        Size(size.width, height),
      )
    }
  }

/** [verticalScrollScrim] for a container scrolled by [scrollState]. */
fun Modifier.verticalScrollScrim(scrollState: androidx.compose.foundation.ScrollState, color: Color): Modifier =
  verticalScrollScrim(androidx.compose.foundation.ScrollbarAdapter(scrollState), color)
