package com.android.studio.ml.journeys

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

/** Runs one job at a time in [scope]: a new job cancels the one still running. */
class CancellableEdtJob(private val scope: CoroutineScope) {
  private var current: Job? = null

  fun startNew(block: suspend () -> Unit): Deferred<Unit> {
    current?.cancel()
    return scope.async { block() }.also { current = it }
  }
}
