// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.runBlockingCancellable: runs
// a coroutine to its end on this thread, cancelling it when the thread's progress indicator is
// cancelled.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T {
  val indicator = ProgressManager.getInstance().progressIndicator
  return runBlocking {
    val watcher = launch {
      while (indicator != null) {
        if (indicator.isCanceled) {
          this@runBlocking.coroutineContext[kotlinx.coroutines.Job]?.cancel()
          break
        }
        delay(100)
      }
    }
    try {
      action()
    } finally {
      watcher.cancel()
    }
  }
}
