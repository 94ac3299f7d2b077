// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.ProgressIndicator.
package com.intellij.openapi.progress

interface ProgressIndicator {
  var text: String?
  var text2: String?
  var fraction: Double
  var isIndeterminate: Boolean
  val isCanceled: Boolean
  val isRunning: Boolean

  fun start()

  fun stop()

  fun cancel()

  fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
}
