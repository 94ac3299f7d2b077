package com.android.studio.ml

/** What happened in one transform session: the events of each shown result. */
interface TransformSessionReport {
  val events: Map<TransformResult, List<TransformResultEvent>>

  /** Every event of the session, in the order they happened. */
  fun allEvents(): List<TransformResultEvent> = events.values.flatten().sorted()
}
