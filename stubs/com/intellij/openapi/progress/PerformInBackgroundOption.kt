// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.PerformInBackgroundOption:
// whether a task's progress shows in the background.
package com.intellij.openapi.progress

interface PerformInBackgroundOption {
  fun shouldStartInBackground(): Boolean

  companion object {
    @JvmField
    val ALWAYS_BACKGROUND: PerformInBackgroundOption =
      object : PerformInBackgroundOption {
        override fun shouldStartInBackground() = true
      }
  }
}
