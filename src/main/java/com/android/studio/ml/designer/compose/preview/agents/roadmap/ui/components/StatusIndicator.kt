/*
 * Draws a small status badge for one roadmap step, picking one visual per RoadmapStepStatus value
 * and cross-fading between visuals whenever the status changes. COMPLETED, FAILED,
 * WAITING_FOR_USER and SKIPPED use stock icons. PENDING, PAUSED and the non-header RUNNING case go
 * through the private StatusCircle helper, which provides the shared circular frame. The caller's
 * color drives the circle border, the spinner color and, for PAUSED, the fill. The outermost
 * element of every branch is sized to statusIndicatorSize, so the badge keeps one size across
 * states.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapStepStatus
import icons.StudioIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.theme.circularProgressStyle

/**
 * Circular frame of fixed size. The background is applied before the border, so the 1.5dp ring is
 * drawn over the fill, and clip keeps the content inside the circle. The default background is the
 * tool window color, so a circle with no content reads as a hollow ring.
 */
@Composable
private fun StatusCircle(
  borderColor: Color,
  modifier: Modifier = Modifier,
  backgroundColor: Color = JewelTheme.globalColors.toolwindowBackground,
  content: @Composable BoxScope.() -> Unit = {},
) {
  Box(
    modifier =
      modifier
        .size(RoadmapDesignTokens.Dimensions.statusIndicatorSize)
        .background(backgroundColor, CircleShape)
        .border(1.5.dp, borderColor, CircleShape)
        .clip(CircleShape),
    contentAlignment = Alignment.Center,
    content = content,
  )
}

/**
 * Step status indicator with animated transitions between states.
 *
 * States: PENDING (circle), RUNNING (spinner), PAUSED (pause symbol), SKIPPED (skipped icon),
 * WAITING_FOR_USER (warning), COMPLETED (check), FAILED (error).
 *
 * @param status Current step status
 * @param color Status color
 * @param isInHeader When true, renders spinner directly without circle container (for in-header
 *   status)
 */
@Composable
fun RoadmapStatusIndicator(
  status: RoadmapStepStatus,
  color: Color,
  modifier: Modifier = Modifier,
  isInHeader: Boolean = false,
) {
  // AnimatedContent is keyed on status. Each change runs a 300 ms fade-in of the new branch
  // together with a 300 ms fade-out of the old one, so both are drawn overlapping while the
  // transition lasts.
  AnimatedContent(
    targetState = status,
    modifier = modifier,
    transitionSpec = { fadeIn(animationSpec = tween(300)) togetherWith fadeOut(tween(300)) },
    label = "RoadmapStatusIndicatorTransition",
  ) { targetStatus ->
    when (targetStatus) {
      // The icon branches pass no content description and rely only on the icon key to show the
      // state.
      RoadmapStepStatus.COMPLETED ->
        Icon(
          key = StudioIconsCompose.Common.success,
          contentDescription = null,
          modifier = Modifier.size(RoadmapDesignTokens.Dimensions.statusIndicatorSize),
        )
      RoadmapStepStatus.FAILED ->
        Icon(
          key = StudioIconsCompose.Common.error,
          contentDescription = null,
          modifier = Modifier.size(RoadmapDesignTokens.Dimensions.statusIndicatorSize),
        )
      RoadmapStepStatus.WAITING_FOR_USER ->
        Icon(
          key = StudioIconsCompose.Common.warning,
          contentDescription = null,
          modifier = Modifier.size(RoadmapDesignTokens.Dimensions.statusIndicatorSize),
        )
      // PENDING is the empty ring: a border in the status color over the default background, with
      // no content.
      RoadmapStepStatus.PENDING -> {
        StatusCircle(borderColor = color)
      }
      RoadmapStepStatus.RUNNING -> {
        // In a header the spinner is drawn bare at the full indicator size. Elsewhere it is nested
        // inside the ring at iconSize.
        if (isInHeader) {
          val frameTime = JewelTheme.circularProgressStyle.frameTime
          // The style is remembered with color and frameTime as keys. A new CircularProgressStyle
          // is built only when either value changes, not on every recomposition.
          val style =
            androidx.compose.runtime.remember(color, frameTime) {
              org.jetbrains.jewel.ui.component.styling.CircularProgressStyle(
                frameTime,
                color,
                null,
              )
            }
          org.jetbrains.jewel.ui.component.CircularProgressIndicator(
            modifier = Modifier.size(RoadmapDesignTokens.Dimensions.statusIndicatorSize),
            style = style,
          )
        } else {
          StatusCircle(borderColor = color) {
            val frameTime = JewelTheme.circularProgressStyle.frameTime
            val style =
              androidx.compose.runtime.remember(color, frameTime) {
                org.jetbrains.jewel.ui.component.styling.CircularProgressStyle(
                  frameTime,
                  color,
                  null,
                )
              }
            org.jetbrains.jewel.ui.component.CircularProgressIndicator(
              modifier = Modifier.size(RoadmapDesignTokens.Dimensions.iconSize),
              style = style,
            )
          }
        }
      }
      RoadmapStepStatus.PAUSED -> {
        // The bar color depends only on the theme: a fixed color in dark mode and white in light
        // mode. The bars are drawn over a circle filled with the status color.
        val isDark = org.jetbrains.jewel.foundation.theme.JewelTheme.isDark
        val barColor = if (isDark) Color(0xFF5E4D33) else Color.White
        // Passing color as both the border and the background turns the ring into a solid disc.
        StatusCircle(borderColor = color, backgroundColor = color) {
          // Two 2x7dp rounded bars spaced 2dp apart form the pause glyph. The Row centers them
          // vertically, and the circle's contentAlignment centers the Row.
          Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Pause symbol: two vertical bars
            Box(
              modifier =
                Modifier.size(width = 2.dp, height = 7.dp)
                  .background(barColor, RoundedCornerShape(1.dp))
            )
            Box(
              modifier =
                Modifier.size(width = 2.dp, height = 7.dp)
                  .background(barColor, RoundedCornerShape(1.dp))
            )
          }
        }
      }
      // SKIPPED reuses the Layout Inspector toolbar icon for a skipped recomposition, sized like
      // the other icons.
      RoadmapStepStatus.SKIPPED -> {
        Icon(
          key = StudioIconsCompose.LayoutInspector.Toolbar.recompositionSkipped,
          contentDescription = null,
          modifier = Modifier.size(RoadmapDesignTokens.Dimensions.statusIndicatorSize),
        )
      }
    }
  }
}
