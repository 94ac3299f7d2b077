package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.typography

/**
 * Text styles for Roadmap UI components.
 *
 * Uses JewelTheme for base styles with Roadmap-specific customizations for adaptive theming.
 *
 * Font size: 12sp (13sp for the title).
 * Decoration: Underlines for external links.
 */
sealed class RoadmapTextStyle(
  val fontSize: TextUnit,
  val fontWeight: FontWeight = FontWeight.Normal,
  val textDecoration: TextDecoration = TextDecoration.None,
  val baseStyle: @Composable () -> TextStyle = { JewelTheme.typography.labelTextStyle },
  val defaultColor: @Composable () -> Color = { JewelTheme.globalColors.text.normal },
) {
  // Main title - 13sp (bigger for emphasis)
  data object Title :
    RoadmapTextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

  // Subtitle - 12sp
  data object Subtitle : RoadmapTextStyle(
    fontSize = 12.sp,
    defaultColor = { JewelTheme.globalColors.text.info }
  )

  // Step status labels - 12sp
  data object StepStatus : RoadmapTextStyle(
    fontSize = 12.sp,
    fontWeight = FontWeight.Medium,
    // Secondary text color for the current theme
    defaultColor = {
      if (JewelTheme.isDark) Color(0xFF6F737A) else Color(0xFF818594)
    }
  )

  // Step title - 12sp semibold
  data object StepTitle :
    RoadmapTextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, baseStyle = { JewelTheme.defaultTextStyle })

  // Step description - 12sp
  data object StepDescription : RoadmapTextStyle(
      fontSize = 12.sp,
      defaultColor = {
        if (JewelTheme.isDark) Color(0xFF6F737A) else Color(0xFF818594)
      }
  )

  // External link - 12sp underlined
  data object Link : RoadmapTextStyle(
    fontSize = 12.sp,
    fontWeight = FontWeight.Medium,
    textDecoration = TextDecoration.Underline,
    defaultColor = { RoadmapDesignTokens.Colors.link }
  )

  // Phase header - 12sp bold with color
  data object PhaseHeader : RoadmapTextStyle(
    fontSize = 12.sp,
    fontWeight = FontWeight.Bold,
    baseStyle = { JewelTheme.typography.editorTextStyle },
    defaultColor = { JewelTheme.globalColors.text.info }
  )

  /**
   * Resolve to a [TextStyle] with the specified font size and weight. Uses [baseStyle] as the
   * base for adaptive theming.
   *
   * @param useTabularNumbers If true, applies font feature settings for monospaced digits (tabular
   *   numbers)
   * @return The resolved [TextStyle]
   */
  @Composable
  fun resolveStyle(useTabularNumbers: Boolean = false): TextStyle {
    // Invoking the composable lambda here reads the current JewelTheme, so a theme switch yields a
    // new base on recomposition.
    val base = baseStyle()
    // Line height is fixed at 16sp for every style, so Title at 13sp and the 12sp styles share one
    // line spacing. Passing null for fontFeatureSettings drops any feature settings the base style
    // carried instead of keeping them. Color is not set here, so the base style's color carries
    // through and defaultColor is not applied by this method.
    return base.copy(
      fontSize = fontSize,
      fontWeight = fontWeight,
      fontFeatureSettings = if (useTabularNumbers) "tnum" else null,
      textDecoration = textDecoration,
      lineHeight = 16.sp
    )
  }
}
