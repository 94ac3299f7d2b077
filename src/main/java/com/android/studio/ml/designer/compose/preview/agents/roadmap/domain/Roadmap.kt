/*
 * Serializable roadmap model in which phases list step ids that key into the steps map, and each
 * step carries a status and a timing record. StepDuration is immutable: updateDuration is called
 * on each status change to fold running time into the total and to start or stop the resume clock,
 * and withFallbackStart fills a missing start time.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.domain

import kotlinx.serialization.Serializable

@Serializable
data class Roadmap(
  val id: String,
  val name: String,
  val phases: List<RoadmapPhase> = emptyList(),
  val steps: Map<String, RoadmapStep> = emptyMap(),
) {
  @Serializable
  data class RoadmapPhase(
    val name: String,
    val stepIds: List<String> = emptyList(),
  )

  @Serializable
  data class RoadmapStep(
    val id: String,
    val name: String,
    val status: StepStatus = StepStatus.PENDING,
    val stepDuration: StepDuration = StepDuration(),
    val message: String? = null,
    val artifactPath: String = "",
  ) {
    fun isFinished(): Boolean = status.isFinished()

    @Serializable
    data class StepDuration(
      val startTimeMillis: Long? = null,
      val endTimeMillis: Long? = null,
      val accumulatedActiveDurationMillis: Long = 0,
      val lastResumeTimeMillis: Long? = null,
    ) {

      // While a resume time is set, time since then is added and clamped at zero; e.g. 500
      // accumulated, resumed at 1000, now 1300, gives 800.
      fun getActiveDurationInMillis(currentTimeMillis: Long): Long {
        val resumeTime = lastResumeTimeMillis
        if (resumeTime != null) {
          return accumulatedActiveDurationMillis +
            (currentTimeMillis - resumeTime).coerceAtLeast(0)
        }
        return accumulatedActiveDurationMillis
      }

      fun updateDuration(status: StepStatus, currentTimeMillis: Long): StepDuration {
        val isRunning = status == StepStatus.RUNNING
        // If it's already running, we don't want to reset the start time.
        // Only set it if it wasn't set before (e.g. from a fallback or previous run status).
        val newStartTime = startTimeMillis ?: currentTimeMillis
        // Each finished status overwrites the end time; other statuses keep the earlier one.
        val newEndTime = if (status.isFinished()) currentTimeMillis else endTimeMillis
        // Only RUNNING restarts the resume clock, so PAUSED or WAITING_FOR_USER stop accumulation
        // once time up to now is folded in.
        val newLastResume = if (isRunning) currentTimeMillis else null

        return copy(
          startTimeMillis = newStartTime,
          endTimeMillis = newEndTime,
          accumulatedActiveDurationMillis = getActiveDurationInMillis(currentTimeMillis),
          lastResumeTimeMillis = newLastResume,
        )
      }

      fun withFallbackStart(
        previousStepDuration: StepDuration?,
        fallbackMillis: Long,
      ): StepDuration {
        // Uses the previous step's end, then its start, then fallbackMillis.
        return if (startTimeMillis == null) {
          copy(
            startTimeMillis =
              previousStepDuration?.endTimeMillis
                ?: previousStepDuration?.startTimeMillis
                ?: fallbackMillis
          )
        } else {
          this
        }
      }
    }

    @Serializable
    enum class StepStatus {
      PENDING,
      RUNNING,
      COMPLETED,
      FAILED,
      SKIPPED,
      WAITING_FOR_USER,
      PAUSED;

      fun isFinished(): Boolean {
        return this == COMPLETED || this == FAILED || this == SKIPPED
      }

      fun isActive(): Boolean {
        return this == RUNNING || this == WAITING_FOR_USER
      }
    }
  }
  /**
   * A roadmap with no steps is never finished, because all() alone would return true on an empty
   * map.
   */
  fun isFinished(): Boolean = steps.isNotEmpty() && steps.values.all { it.isFinished() }
}
