// Stands in for the IntelliJ Platform's com.intellij.execution.ExecutionListener: told of runs that could not start.
package com.intellij.execution

import com.intellij.execution.runners.ExecutionEnvironment

interface ExecutionListener {
  fun processNotStarted(executorId: String, e: ExecutionEnvironment) {}
}
