package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

/** How much the roadmap views show: all ([EXTENDED]) or the essentials in a narrow panel ([COMPACT]). */
enum class RoadmapDisplayMode {
  COMPACT,
  EXTENDED,
}
