// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the style of its popups.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class PopupContainerStyle(val isDark: Boolean, val colors: PopupContainerColors, val metrics: PopupContainerMetrics)

class PopupContainerColors(val background: Color, val border: Color, val shadow: Color)

class PopupContainerMetrics(val cornerSize: CornerSize, val contentPadding: PaddingValues, val shadowSize: Dp, val borderWidth: Dp)

/**
 * Without a provider this stub gives fixed light-theme values, while Jewel's default throws an
 * error asking whether the theme was set.
 */
val LocalPopupContainerStyle =
  staticCompositionLocalOf {
    PopupContainerStyle(
      isDark = false,
      colors = PopupContainerColors(background = Color.White, border = Color(0xFFC9CCD6), shadow = Color(0x33000000)),
      metrics = PopupContainerMetrics(CornerSize(8.dp), PaddingValues(vertical = 6.dp), shadowSize = 12.dp, borderWidth = 1.dp),
    )
  }
