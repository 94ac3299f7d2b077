package com.android.studio.ml.designer.compose.preview.agents.tools

/** The tabs of the before/after render comparison. */
enum class ScreenshotViewMode(val displayText: String) {
  PREVIOUS("Previous"),
  NEW("New"),
  SPLIT_VIEW("Split View"),
  DIFF("Diff"),
}
