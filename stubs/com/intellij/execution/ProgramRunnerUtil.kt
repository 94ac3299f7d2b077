// Stands in for the IntelliJ Platform's com.intellij.execution.ProgramRunnerUtil: starts a run and hands its process to the environment's callback.
package com.intellij.execution

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor

object ProgramRunnerUtil {
  @JvmStatic
  fun executeConfiguration(environment: ExecutionEnvironment, showSettings: Boolean, assignNewId: Boolean) {
    val handler = environment.runnerAndConfigurationSettings.configuration.start(environment)
    environment.callback?.processStarted(RunContentDescriptor(handler))
    handler.startNotify()
  }
}
