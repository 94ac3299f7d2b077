// Stand-in for the IntelliJ Platform's com.intellij.execution.process.KillableProcessHandler: a
// process handler that can also kill its process outright.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine

open class KillableProcessHandler(commandLine: GeneralCommandLine) : OSProcessHandler(commandLine) {
  /** Ends the process at once (SIGKILL), with the processes it started. */
  fun killProcess() {
    process.descendants().forEach { it.destroyForcibly() }
    process.destroyForcibly()
  }
}
