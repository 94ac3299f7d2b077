/*
 * Paints highlight chips behind spans of laid-out text: with a layout and at least one range, a
 * drawBehind block asks the layout for each span's bounds and fills a rounded rectangle there.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp

/** Draws a rounded chip of [color] behind each of the text's [ranges] (references in a query), once laid out. */
fun Modifier.drawReferenceChips(layout: TextLayoutResult?, ranges: List<TextRange>, color: Color): Modifier =
  if (layout == null || ranges.isEmpty()) this
  else
    drawBehind {
      val length = layout.layoutInput.text.length
      for (range in ranges) {
        // Ranges may reach past the laid-out text, so both ends are clamped and spans left empty
        // are skipped; for example, 5..20 on 12 characters becomes 5..12.
        val start = range.start.coerceIn(0, length)
        val end = range.end.coerceIn(0, length)
        if (start >= end) continue
        val box = layout.getPathForRange(start, end).getBounds()
        drawRoundRect(color, Offset(box.left, box.top), Size(box.width, box.height), CornerRadius(4.dp.toPx()))
      }
    }
