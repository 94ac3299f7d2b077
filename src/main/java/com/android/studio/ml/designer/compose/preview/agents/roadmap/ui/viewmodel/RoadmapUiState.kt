package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel

/** What the roadmap views show. */
sealed interface RoadmapUiState {
  /** No roadmap yet. */
  data object Empty : RoadmapUiState

  /** A roadmap: its current step, progress and time, and its steps by phase. */
  data class Summary(
    val title: String,
    val currentStatus: RoadmapStepStatus,
    /** Finished steps over all steps, 0 to 1. */
    val overallProgress: Float,
    /** 1-based number of the first unfinished step (the total when all are finished). */
    val currentStepNumber: Int,
    val totalSteps: Int,
    val totalElapsedTimeMillis: Long,
    /** When the running step last resumed, or null when none runs. */
    val runningStepLastResumeTimeMillis: Long?,
    val phases: List<Phase>,
  ) : RoadmapUiState {
    data class Phase(val name: String, val steps: List<Step>)

    data class Step(
      val id: String,
      val name: String,
      val status: RoadmapStepStatus,
      /** Time spent running so far; null for a step not started. */
      val activeDurationMillis: Long?,
      val lastResumeTimeMillis: Long?,
      val message: String?,
      val artifactPath: String?,
    )
  }
}
