// Stands in for the IntelliJ Platform's com.intellij.execution.runners.ProgramRunner: here only its start callback.
package com.intellij.execution.runners

import com.intellij.execution.ui.RunContentDescriptor

interface ProgramRunner {
  fun interface Callback {
    fun processStarted(descriptor: RunContentDescriptor)
  }
}
