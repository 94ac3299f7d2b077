package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapStepStatus
import com.android.tools.adtui.compose.rememberColor

import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Design tokens for the roadmap panel - provides centralized styling
 * constants for consistent theming across the roadmap UI components */
object RoadmapDesignTokens {
 /** Color tokens with light and dark variants */
 object Colors {
  val link: Color
   @Composable get() =
    rememberColor(
          "RoadmapDesignTokens.Colors.Link",
          null,
          Color(4285242362),
          null,
          Color(4281294521),
         )

  val timelineLine: Color
   @Composable get() =
    rememberColor(
          "RoadmapDesignTokens.Colors.TimelineLine",
          "ColorPalette.Gray3",
          Color(-13026496),
          "ColorPalette.Gray12",
          Color(-1315600),
         )

  /** Status task colors derived from Jewel theme ColorPalette */
  @Composable
  fun taskStatusTint(status: RoadmapStepStatus): Color {
   // The when must cover every RoadmapStepStatus, so adding a status won't compile until it is
   // given a tint here.
   return when (status) {
    RoadmapStepStatus.COMPLETED ->
     rememberColor(
          "RoadmapDesignTokens.Colors.Completed",
          "ColorPalette.Green7",
          Color(-10506907),
          "ColorPalette.Green4",
          Color(-14644676),
         )
    // Running uses the same literal color for both variants.
    RoadmapStepStatus.RUNNING ->
     rememberColor(
          "RoadmapDesignTokens.Colors.Running",
          "ColorPalette.Blue6",
          Color(-13273872),
          "ColorPalette.Blue4",
          Color(-13273872),
         )
    // Waiting-for-user and paused share one warning tint, so color alone cannot tell them apart.
    RoadmapStepStatus.WAITING_FOR_USER,
    RoadmapStepStatus.PAUSED ->
     rememberColor(
          "RoadmapDesignTokens.Colors.Warning",
          "ColorPalette.Yellow7",
          Color(-866980),
          "ColorPalette.Yellow4",
          Color(-20721),
         )
    RoadmapStepStatus.FAILED ->
     rememberColor(
          "RoadmapDesignTokens.Colors.Failed",
          "ColorPalette.Red7",
          Color(-2401188),
          "ColorPalette.Red4",
          Color(-2409653),
         )
    // Pending and skipped follow the theme's disabled text color rather than a fixed token, so
    // they change with the active theme.
    RoadmapStepStatus.PENDING,
    RoadmapStepStatus.SKIPPED -> JewelTheme.globalColors.text.disabled
   }
  }
 }

 /** Dimension tokens for spacing and sizing */
 object Dimensions {

  /** Standard spacing values */
  val spacing = 8.dp
  val Padding = 12.dp

  /** Corner radius values */
  val CornerRadius = 8.dp

  /** Progress bar dimensions */
  val ProgressBarHeight = 4.dp

  /** Icon sizes */
  val iconSize = 12.dp
  val statusIndicatorSize = 16.dp

  /** Left panel icon sizes */
  val leftPanelIconSize = 18.dp
 }

 /** Sidebar width constraints for responsive behavior */
 object Sidebar {
  val minimumWidth = 200.dp
  val maximumWidth = 431.dp

  /**
   * At 300 dp, this width falls inside the 200–431 dp sidebar range.
   */
  val compactModeWidth = 300.dp
 }
}
