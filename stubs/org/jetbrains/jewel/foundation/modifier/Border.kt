// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its border modifier with a stroke alignment.
package org.jetbrains.jewel.foundation.modifier

import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import org.jetbrains.jewel.foundation.Stroke

/** A border along the bounds; the stand-in draws every alignment inside the bounds. */
fun Modifier.border(alignment: Stroke.Alignment, width: Dp, color: Color, shape: Shape = RectangleShape): Modifier =
  border(alignment, width, SolidColor(color), shape)

fun Modifier.border(alignment: Stroke.Alignment, width: Dp, brush: Brush, shape: Shape = RectangleShape): Modifier =
  if (width.value <= 0f) this else border(width, brush, shape)
