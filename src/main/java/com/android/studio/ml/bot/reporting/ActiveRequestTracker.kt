package com.android.studio.ml.bot.reporting

import java.util.concurrent.CancellationException

/**
 * The timing of one model request that started at [startMs]: time to the first chunk, time to
 * the last chunk, and how it ended.
 */
class ActiveRequestTracker(private val startMs: Long) {
  @Volatile private var firstChunkMs: Long? = null
  @Volatile private var lastEventMs: Long? = null
  @Volatile private var failure: Throwable? = null

  fun recordChunkReceived(ms: Long) {
    if (firstChunkMs == null) firstChunkMs = ms
    lastEventMs = ms
  }

  fun recordFailure(error: Throwable) {
    failure = error
    lastEventMs = System.currentTimeMillis().coerceAtLeast(startMs)
  }

  /** Milliseconds from the start to the first chunk; null if none came. */
  val ttfcMs: Long?
    get() = firstChunkMs?.let { it - startMs }

  /** Milliseconds from the start to the last chunk (or the failure). */
  val latencyMs: Long?
    get() = lastEventMs?.let { it - startMs }

  /** How the request ended: OK, CANCELLED, or the failure's kind. */
  val modelApiStatus: String
    get() =
      when (val f = failure) {
        null -> "OK"
        is CancellationException -> "CANCELLED"
        else -> f::class.simpleName ?: "ERROR"
      }
}
