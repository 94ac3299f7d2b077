// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the style of its icon buttons.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

class IconButtonStyle(val colors: IconButtonColors, val metrics: IconButtonMetrics)

/**
 * This stub only holds the colours, while Jewel's IconButtonColors also picks one by the button's
 * state.
 */
class IconButtonColors(
  val foregroundSelectedActivated: Color,
  val background: Color,
  val backgroundDisabled: Color,
  val backgroundSelected: Color,
  val backgroundSelectedActivated: Color,
  val backgroundFocused: Color,
  val backgroundPressed: Color,
  val backgroundHovered: Color,
  val border: Color,
  val borderDisabled: Color,
  val borderSelected: Color,
  val borderSelectedActivated: Color,
  val borderFocused: Color,
  val borderPressed: Color,
  val borderHovered: Color,
)

class IconButtonMetrics(val cornerSize: CornerSize, val borderWidth: Dp, val padding: PaddingValues, val minSize: DpSize)
