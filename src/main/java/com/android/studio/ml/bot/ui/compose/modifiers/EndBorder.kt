package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** A line of [width] and [color] along the end edge. */
fun Modifier.endBorder(width: Dp, color: Color): Modifier =
  drawBehind {
    val w = width.toPx()
    drawLine(color, Offset(size.width - w / 2, 0f), Offset(size.width - w / 2, size.height), w)
  }
