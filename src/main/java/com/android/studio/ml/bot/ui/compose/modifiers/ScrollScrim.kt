package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fades the content out in [color] at the top and bottom edges where more of it is scrolled away, so a
 * cut-off list reads as scrollable.
 */
fun Modifier.verticalScrollScrim(adapter: ScrollbarAdapter, color: Color, height: Dp = 16.dp): Modifier =
  drawWithContent {
    drawContent()
    val scrim = height.toPx().coerceAtMost(size.height / 2)
    val offset = adapter.scrollOffset
    val max = adapter.contentSize - adapter.viewportSize
    if (offset > 0.0) {
      drawRect(Brush.verticalGradient(listOf(color, Color.Transparent), 0f, scrim), Offset.Zero, Size(size.width, scrim))
    }
    if (offset < max) {
      drawRect(
        Brush.verticalGradient(listOf(Color.Transparent, color), size.height - scrim, size.height),
        Offset(0f, size.height - scrim),
        Size(size.width, scrim),
      )
    }
  }
