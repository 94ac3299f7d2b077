// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the style of its checkboxes.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

class CheckboxStyle(val colors: CheckboxColors, val metrics: CheckboxMetrics, val icons: CheckboxIcons)

class CheckboxColors(val content: Color, val contentDisabled: Color, val contentSelected: Color, val box: Color, val boxSelected: Color, val border: Color)

class CheckboxMetrics(val checkboxSize: DpSize, val iconContentGap: Dp)

/** The mark drawn in a checked box. */
class CheckboxIcons(val checkmark: Char)

/**
 * Without a provider this stub gives fixed light-theme values, while Jewel's default throws an
 * error asking whether the theme was set.
 */
val LocalCheckboxStyle =
  staticCompositionLocalOf {
    CheckboxStyle(
      CheckboxColors(
        content = Color(0xFF000000),
        contentDisabled = Color(0xFF8C8C8C),
        contentSelected = Color(0xFF000000),
        box = Color.White,
        boxSelected = Color(0xFF3574F0),
        border = Color(0xFF818594),
      ),
      CheckboxMetrics(checkboxSize = DpSize(16.dp, 16.dp), iconContentGap = 5.dp),
      CheckboxIcons(checkmark = '\u2713'),
    )
  }
