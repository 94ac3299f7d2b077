// Stands in for the IntelliJ Platform's com.intellij.execution.runners.ExecutionEnvironment: one run of a configuration by an executor.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import java.util.concurrent.atomic.AtomicLong

class ExecutionEnvironment(val executor: Executor, val runnerAndConfigurationSettings: RunnerAndConfigurationSettings) {
  var executionId: Long = ids.incrementAndGet()
    private set

  /** Gives this run a new id, as a start that asks for one does. */
  fun assignNewExecutionId() {
    executionId = ids.incrementAndGet()
  }

  var callback: ProgramRunner.Callback? = null
    private set

  fun setCallback(callback: ProgramRunner.Callback?) {
    this.callback = callback
  }

  private companion object {
    val ids = AtomicLong()
  }
}
