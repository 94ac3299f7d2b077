package com.android.studio.ml

import kotlin.time.Duration

/** Usage events of change reviews. */
sealed interface ChangeReviewEvent {
  val sessionId: String

  /** Where a review was started from. */
  enum class EntryPoint { AGENT_DRAWER, RESTORED }

  /** A review's report was generated (or failed), with the model that wrote it. */
  data class ReviewGenerated(
    override val sessionId: String,
    val entryPoint: EntryPoint,
    val modelId: String,
    val succeeded: Boolean,
    val duration: Duration,
  ) : ChangeReviewEvent

  /** The user had the agent apply fix suggestions. */
  data class SuggestedFixes(
    override val sessionId: String,
    val totalApplied: Int,
    val appliedSuccessfully: Int,
    val appliedWithFailures: Int,
    val durationApplying: Duration,
  ) : ChangeReviewEvent
}
