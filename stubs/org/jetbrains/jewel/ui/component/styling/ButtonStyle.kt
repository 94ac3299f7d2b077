// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the style of its default and outlined buttons.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import org.jetbrains.jewel.foundation.Stroke

class ButtonStyle(val colors: ButtonColors, val metrics: ButtonMetrics, val focusOutlineAlignment: Stroke.Alignment)

/**
 * These are plain holders of brushes and colours. Jewel's ButtonColors also picks the right one
 * for the button's current state.
 */
class ButtonColors(
  val background: Brush,
  val backgroundDisabled: Brush,
  val backgroundFocused: Brush,
  val backgroundPressed: Brush,
  val backgroundHovered: Brush,
  val content: Color,
  val contentDisabled: Color,
  val contentFocused: Color,
  val contentPressed: Color,
  val contentHovered: Color,
  val border: Brush,
  val borderDisabled: Brush,
  val borderFocused: Brush,
  val borderPressed: Brush,
  val borderHovered: Brush,
)

class ButtonMetrics(
  val cornerSize: CornerSize,
  val padding: PaddingValues,
  val minSize: DpSize,
  val borderWidth: Dp,
  val focusOutlineExpand: Dp,
)
