// Stand-in for Guava's com.google.common.base.Stopwatch: elapsed time since start, on the monotonic clock.
package com.google.common.base

import java.time.Duration

class Stopwatch private constructor() {
  private val start = System.nanoTime()

  fun elapsed(): Duration = Duration.ofNanos(System.nanoTime() - start)

  companion object {
    @JvmStatic fun createStarted(): Stopwatch = Stopwatch()
  }
}
