// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessListener.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}

  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}

  fun processTerminated(event: ProcessEvent) {}

  fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}
}
