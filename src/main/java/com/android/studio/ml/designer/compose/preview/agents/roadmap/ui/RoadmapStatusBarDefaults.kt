package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.ui.unit.dp

/** Sizes of the collapsed roadmap status bar. */
internal object RoadmapStatusBarDefaults {
  val minWidth = 480.dp
  val height = 36.dp
  val cornerRadius = 6.dp
}
