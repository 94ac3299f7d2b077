// Stands in for the IntelliJ Platform's com.intellij.execution.configurations.RunConfiguration: something that runs as a process.
package com.intellij.execution.configurations

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment

interface RunConfiguration {
  val name: String

  /** Starts the run for [environment] (the stand-in's form of a run profile state). */
  fun start(environment: ExecutionEnvironment): ProcessHandler
}
