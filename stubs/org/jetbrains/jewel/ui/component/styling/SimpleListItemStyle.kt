// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the style of its list rows.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.jetbrains.jewel.ui.component.ListItemState

class SimpleListItemStyle(val colors: SimpleListItemColors, val metrics: SimpleListItemMetrics)

/**
 * One content colour serves every state here, while Jewel also has active and selected content
 * colours and picks them by state.
 */
class SimpleListItemColors(
  val background: Color,
  val backgroundActive: Color,
  val backgroundSelected: Color,
  val backgroundSelectedActive: Color,
  val content: Color,
) {
  @Composable
  fun backgroundFor(state: ListItemState): State<Color> =
    rememberUpdatedState(
      when {
        state.isSelected && state.isActive -> backgroundSelectedActive
        state.isSelected -> backgroundSelected
        state.isActive -> backgroundActive
        else -> background
      }
    )
}

class SimpleListItemMetrics(
  val innerPadding: PaddingValues,
  val outerPadding: PaddingValues,
  val selectionBackgroundCornerSize: CornerSize,
  val iconTextGap: Dp,
)
