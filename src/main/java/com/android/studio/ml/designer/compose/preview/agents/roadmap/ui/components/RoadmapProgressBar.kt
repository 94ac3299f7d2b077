/*
 * Draws a full-width roadmap progress bar at the token height, tinted with a color the caller
 * picks. RoadmapProgressBar gets a style from rememberRoadmapProgressBarStyle, which copies the
 * current Jewel theme's default style and swaps only the progress color, then hands the style to
 * Jewel's HorizontalProgressBar.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.HorizontalProgressBar
import org.jetbrains.jewel.ui.component.styling.HorizontalProgressBarColors
import org.jetbrains.jewel.ui.component.styling.HorizontalProgressBarStyle
import org.jetbrains.jewel.ui.theme.horizontalProgressBarStyle

/**
 * Omitting color keeps the theme's own progress color; the caller's modifier comes first, with
 * full width and token height appended after it.
 */
@Composable
fun RoadmapProgressBar(
  progress: Float,
  modifier: Modifier = Modifier,
  color: Color = JewelTheme.horizontalProgressBarStyle.colors.progress,
) {
  val progressBarStyle = rememberRoadmapProgressBarStyle(color)
  HorizontalProgressBar(
    progress = progress,
    modifier = modifier.fillMaxWidth().height(RoadmapDesignTokens.Dimensions.ProgressBarHeight),
    style = progressBarStyle,
  )
}

/** Default horizontal progress bar style with the progress color replaced */
@Composable
private fun rememberRoadmapProgressBarStyle(progressColor: Color): HorizontalProgressBarStyle {
  val default = JewelTheme.horizontalProgressBarStyle
  // Keyed on both the theme style and the color, so the style is rebuilt only when either changes.
  return remember(default, progressColor) {
    // Track, indeterminate colors, metrics and cycle duration stay as in the theme default.
    HorizontalProgressBarStyle(
      colors =
        HorizontalProgressBarColors(
          track = default.colors.track,
          progress = progressColor,
          indeterminateBase = default.colors.indeterminateBase,
          indeterminateHighlight = default.colors.indeterminateHighlight,
        ),
      metrics = default.metrics,
      indeterminateCycleDuration = default.indeterminateCycleDuration,
    )
  }
}
