package com.android.studio.ml

import com.intellij.diff.fragments.LineFragment
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration

/** What the user did with a shown [transformResult]; events order by when they happened. */
sealed class TransformResultEvent(val transformResult: TransformResult) : Comparable<TransformResultEvent> {
  /** Time from the request to this event. */
  val durationSinceRequest: Duration = transformResult.originalRequest.creationTimeMark.elapsedNow()

  private val sequence: Long = counter.incrementAndGet()

  class Display(transformResult: TransformResult) : TransformResultEvent(transformResult)

  /** The change [lineFragment] of the result was accepted. */
  class AcceptPart(transformResult: TransformResult, val lineFragment: LineFragment) : TransformResultEvent(transformResult)

  class AcceptAll(transformResult: TransformResult) : TransformResultEvent(transformResult)

  /** The phase of the transform this event belongs to; [isFirst] tells the first shown result. */
  fun getPhase(isFirst: Boolean): TransformEvent.Phase =
    when {
      isFirst -> TransformEvent.Phase.INITIAL_TRANSFORM
      transformResult.regenerationCount > 0 -> TransformEvent.Phase.REGENERATE
      else -> TransformEvent.Phase.REFINE
    }

  override fun compareTo(other: TransformResultEvent): Int = sequence.compareTo(other.sequence)

  private companion object {
    val counter = AtomicLong()
  }
}
