// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the focus ring drawn around a focused control.
package org.jetbrains.jewel.ui

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.state.FocusableComponentState
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Draws the theme's focus colour along [outlineShape] while [state] is focused. */
fun Modifier.focusOutline(
  state: FocusableComponentState,
  outlineShape: Shape,
  alignment: Stroke.Alignment = Stroke.Alignment.Outside,
  outlineWidth: Dp = Dp.Unspecified,
): Modifier = composed { focusOutlineOf(state.isFocused, outlineShape, outlineWidth) }

@Composable
private fun Modifier.focusOutlineOf(focused: Boolean, shape: Shape, width: Dp): Modifier {
  if (!focused) return this
  val w = if (width == Dp.Unspecified) JewelTheme.globalMetrics.outlineWidth else width
  return border(w, JewelTheme.globalColors.outlines.focused, shape)
}
