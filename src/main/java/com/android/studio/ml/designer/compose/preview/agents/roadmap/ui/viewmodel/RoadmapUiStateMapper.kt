/*
 * Turns a domain Roadmap into a flat UI summary. Steps are gathered in phase order and then
 * counted for progress, the current step number, an overall status and the summed elapsed time.
 * Each step is also mapped on its own for the per-phase lists. The duration extensions add the
 * time since the running step's last resume to the stored total, so callers pass the current clock
 * to get a live, ticking value.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel

import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap

/**
 * The exhaustive when means a new domain status will not compile until it gets a UI counterpart
 * here.
 */
fun Roadmap.RoadmapStep.StepStatus.toUiStatus(): RoadmapStepStatus {
  return when (this) {
    Roadmap.RoadmapStep.StepStatus.PENDING -> RoadmapStepStatus.PENDING
    Roadmap.RoadmapStep.StepStatus.RUNNING -> RoadmapStepStatus.RUNNING
    Roadmap.RoadmapStep.StepStatus.COMPLETED -> RoadmapStepStatus.COMPLETED
    Roadmap.RoadmapStep.StepStatus.FAILED -> RoadmapStepStatus.FAILED
    Roadmap.RoadmapStep.StepStatus.SKIPPED -> RoadmapStepStatus.SKIPPED
    Roadmap.RoadmapStep.StepStatus.WAITING_FOR_USER -> RoadmapStepStatus.WAITING_FOR_USER
    Roadmap.RoadmapStep.StepStatus.PAUSED -> RoadmapStepStatus.PAUSED
  }
}

/** Projects the Model Layer [Roadmap] down to the UI State. */
fun Roadmap.toUiState(): RoadmapUiState.Summary {
  // Ids with no entry in steps are dropped, so the totals count only steps that resolve; an id
  // listed in two phases is counted twice.
  val allSteps = phases.flatMap { phase -> phase.stepIds.mapNotNull { steps[it] } }

  val totalSteps = allSteps.size
  val completedSteps = allSteps.count { it.status.isFinished() }

  // 1-based number of the first unfinished step, or the total when all are finished.
  val activeStepIndex = allSteps.indexOfFirst { !it.status.isFinished() }
  // With four steps and the first two finished, the index is 2 and the step number is 3.
  val currentStepIndex = if (activeStepIndex != -1) activeStepIndex + 1 else totalSteps

  // An empty roadmap shows PENDING, and a fully finished one shows COMPLETED whatever each step's
  // own status.
  val runningStep =
    if (totalSteps == 0) {
      Roadmap.RoadmapStep.StepStatus.PENDING
    } else if (activeStepIndex != -1) {
      allSteps[activeStepIndex].status
    } else {
      Roadmap.RoadmapStep.StepStatus.COMPLETED
    }

  val totalElapsedTime = allSteps.sumOf { it.stepDuration.accumulatedActiveDurationMillis }

  // Only the first RUNNING step's resume time is kept; with none running it is null and the
  // summary stops ticking.
  val lastResumeTime =
    allSteps.find { it.status == Roadmap.RoadmapStep.StepStatus.RUNNING }?.stepDuration
      ?.lastResumeTimeMillis

  return RoadmapUiState.Summary(
    title = name,
    currentStatus = runningStep.toUiStatus(),
    overallProgress = if (totalSteps == 0) 0f else completedSteps.toFloat() / totalSteps,
    currentStepNumber = currentStepIndex,
    totalSteps = totalSteps,
    totalElapsedTimeMillis = totalElapsedTime,
    runningStepLastResumeTimeMillis = lastResumeTime,
    phases =
      phases.map { phase ->
        RoadmapUiState.Summary.Phase(
          name = phase.name,
          steps = phase.stepIds.mapNotNull { id -> steps[id]?.mapStep() },
        )
      },
  )
}

private fun Roadmap.RoadmapStep.mapStep(): RoadmapUiState.Summary.Step {
  // Pending and skipped steps get a null duration, and only a running step gets a resume time, so
  // only that step ticks.
  val isNotStarted =
    status == Roadmap.RoadmapStep.StepStatus.PENDING ||
      status == Roadmap.RoadmapStep.StepStatus.SKIPPED
  return RoadmapUiState.Summary.Step(
    id = id,
    name = name,
    status = status.toUiStatus(),
    activeDurationMillis = if (isNotStarted) null else stepDuration.accumulatedActiveDurationMillis,
    lastResumeTimeMillis =
      if (status == Roadmap.RoadmapStep.StepStatus.RUNNING) stepDuration.lastResumeTimeMillis
      else null,
    message = message,
    artifactPath = artifactPath.takeIf { it.isNotBlank() },
  )
}

/**
 * This is also true when there are no phases at all.
 */
val RoadmapUiState.Summary.hasNoSteps: Boolean
  get() = phases.all { it.steps.isEmpty() }

fun RoadmapUiState.Summary.getActiveDuration(currentTime: Long): Long {
  return calculateTickingDuration(
    accumulatedMs = totalElapsedTimeMillis,
    runningLastResumeMs = runningStepLastResumeTimeMillis,
    currentTime = currentTime,
  )
}

fun RoadmapUiState.Summary.Step.getActiveDuration(currentTime: Long): Long? {
  return activeDurationMillis?.let { accumulatedMs ->
    calculateTickingDuration(
      accumulatedMs = accumulatedMs,
      runningLastResumeMs = lastResumeTimeMillis,
      currentTime = currentTime,
    )
  }
}

private fun calculateTickingDuration(
  accumulatedMs: Long,
  runningLastResumeMs: Long?,
  currentTime: Long,
): Long {
  // With 5000 accumulated, a resume at 10000 and a current time of 12500, the result is 7500. A
  // current time of 9000 is clamped to add 0, so the result never drops below the accumulated
  // value.
  return runningLastResumeMs?.let { lastResumeTime ->
    accumulatedMs + (currentTime - lastResumeTime).coerceAtLeast(0)
  } ?: accumulatedMs
}
