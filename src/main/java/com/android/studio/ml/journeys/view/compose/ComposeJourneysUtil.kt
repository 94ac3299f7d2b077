/*
 * Builds the Jewel styles the journey editor's controls use, read from the current theme.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.IconButtonMetrics
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle

/** Styles of the journey editor's controls: icon buttons and text areas without borders. */
object ComposeJourneysUtil {
  @Composable
  fun rememberBorderlessIconButtonStyle(): IconButtonStyle {
    val default = JewelTheme.iconButtonStyle
    // Remembered per theme style, so a new style is made only when the theme's icon button style
    // changes. It keeps the theme's colours, with zero corner size, zero padding and a 16 by 16 dp
    // size.
    return remember(default) {
      IconButtonStyle(default.colors, IconButtonMetrics(CornerSize(0.dp), 0.dp, PaddingValues(0.dp), DpSize(16.dp, 16.dp)))
    }
  }

  @Composable
  fun rememberBorderlessTextAreaStyle(): TextAreaStyle = JewelTheme.textAreaStyle
}
