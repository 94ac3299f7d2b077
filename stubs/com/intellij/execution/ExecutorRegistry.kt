// Stands in for the IntelliJ Platform's com.intellij.execution.ExecutorRegistry: the registered executors by id.
package com.intellij.execution

class ExecutorRegistry private constructor() {
  private val executors = listOf("Run", "Coverage").associateWith { Executor(it) }

  fun getExecutorById(id: String): Executor? = executors[id]

  companion object {
    private val instance = ExecutorRegistry()

    @JvmStatic fun getInstance(): ExecutorRegistry = instance
  }
}
