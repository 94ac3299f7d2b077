package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel

/** A roadmap step's status as the views show it. */
enum class RoadmapStepStatus {
  PENDING,
  RUNNING,
  COMPLETED,
  FAILED,
  SKIPPED,
  WAITING_FOR_USER,
  PAUSED;

  fun isFinished(): Boolean = this == COMPLETED || this == FAILED || this == SKIPPED
}
