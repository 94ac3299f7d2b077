// Stands in for the IntelliJ Platform's com.intellij.execution.runners.ExecutionEnvironmentBuilder.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings

class ExecutionEnvironmentBuilder private constructor(private val executor: Executor, private val settings: RunnerAndConfigurationSettings) {
  fun build(): ExecutionEnvironment = ExecutionEnvironment(executor, settings)

  companion object {
    // Unlike the platform's create, which throws when no program runner fits, this one looks up no
    // runner and never fails.
    @JvmStatic fun create(executor: Executor, settings: RunnerAndConfigurationSettings) = ExecutionEnvironmentBuilder(executor, settings)
  }
}
