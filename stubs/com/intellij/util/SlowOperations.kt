// Stand-in for the IntelliJ Platform's com.intellij.util.SlowOperations: marks sections where slow
// operations on the EDT are allowed; here a section only has to be closed.
package com.intellij.util

object SlowOperations {
  const val ACTION_PERFORM: String = "action.perform"

  @JvmStatic fun startSection(@Suppress("UNUSED_PARAMETER") sectionName: String): AutoCloseable = AutoCloseable {}
}
