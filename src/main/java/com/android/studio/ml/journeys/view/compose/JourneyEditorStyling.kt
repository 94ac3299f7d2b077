/*
 * Holds the colours of an action row, chosen for the light or dark theme when composed.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The journey editor's colours, taken from the theme. */
data class JourneyEditorStyling(val actionCard: ActionCard) {
  data class ActionCard(
    val backgroundColorWhenFocussed: Color,
    val emptyPromptErrorBackgroundColor: Color,
    val verticalDividerColor: Color,
    val lineNumbersColor: Color,
  )

  companion object {
    /**
     * Composable because it reads JewelTheme. The focus and empty-prompt backgrounds switch on
     * isDark, while the divider and line-number colours follow the theme's global border and info
     * text colours.
     */
    @Composable
    fun fromTheme(): JourneyEditorStyling =
      JourneyEditorStyling(
        ActionCard(
          backgroundColorWhenFocussed = if (JewelTheme.isDark) Color(0xFF2E436E) else Color(0xFFEDF3FF),
          emptyPromptErrorBackgroundColor = if (JewelTheme.isDark) Color(0xFF5E3838) else Color(0xFFFFF2F2),
          verticalDividerColor = JewelTheme.globalColors.borders.normal,
          lineNumbersColor = JewelTheme.globalColors.text.info,
        )
      )
  }
}
