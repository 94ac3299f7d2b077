/*
 * Logs one ReviewGenerated metric per review when its generation finishes, recording whether it
 * completed and how long it took.
 */
package com.google.tools.aiplugin.editor.changereview.analytics

import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.MetricsReporter
import com.google.studiobot.agentsdk.models.ModelId
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Reports how a review's generation went, once it ends. */
class ChangeReviewSessionTracker(
  private val state: ChangeReviewState,
  private val metadata: SessionMetadata,
  private val scope: CoroutineScope,
  private val modelId: ModelId,
) {
  fun start() {
    // Timing starts when start is called, not when the coroutine first runs.
    val start = TimeSource.Monotonic.markNow()
    scope.launch {
      // Suspends until progress reaches COMPLETE or COMPLETE_WITH_ERROR; a StateFlow that is
      // already finished returns at once. If scope is cancelled first, nothing is logged.
      val end = state.generationProgress.first { it.isFinished }
      // Success is reported only for COMPLETE, so COMPLETE_WITH_ERROR counts as a failure.
      MetricsReporter.getInstance().logChangeReviewEvent(
        ChangeReviewEvent.ReviewGenerated(metadata.sessionId, metadata.entryPoint, modelId.toString(), end == ReviewGenerationProgress.COMPLETE, start.elapsedNow())
      )
    }
  }
}
