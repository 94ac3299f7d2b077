// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.util.ProgressIndicatorBase.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator

open class ProgressIndicatorBase : ProgressIndicator {
  @Volatile override var text: String? = null
  @Volatile override var text2: String? = null
  @Volatile override var fraction: Double = 0.0
  @Volatile override var isIndeterminate: Boolean = true
  @Volatile override var isCanceled: Boolean = false
    protected set
  @Volatile override var isRunning: Boolean = false
    protected set

  /**
   * Starting twice passes silently; the platform reports that as an error.
   */
  override fun start() {
    isRunning = true
  }

  override fun stop() {
    isRunning = false
  }

  override fun cancel() {
    isCanceled = true
  }
}
