// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.Cancellation: throws when the
// current coroutine or thread is cancelled.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException

object Cancellation {
  @JvmStatic
  fun checkCancelled() {
    if (Thread.currentThread().isInterrupted) throw CancellationException("interrupted")
  }
}
