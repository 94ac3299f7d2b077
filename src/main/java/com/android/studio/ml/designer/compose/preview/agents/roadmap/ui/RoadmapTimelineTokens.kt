package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.ui.unit.dp

/** Sizes of the roadmap timeline: its step rows and the connector line through their indicators. */
internal object RoadmapTimelineTokens {
  object Step {
    val iconContainerSize = 20.dp
    /** The centre of the indicator column, where the line runs. */
    val centerX = iconContainerSize / 2
    val spacing = 4.dp
  }

  object Line {
    val startOffset = 10.dp
    val thickness = 1.dp
    val circleRadius = 2.dp
    val bottomOffset = 24.dp
  }
}
