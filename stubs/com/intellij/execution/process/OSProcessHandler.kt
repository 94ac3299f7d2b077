// Stand-in for the IntelliJ Platform's com.intellij.execution.process.OSProcessHandler: a handler
// of an operating-system process started from a command line.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import kotlin.concurrent.thread

open class OSProcessHandler(commandLine: GeneralCommandLine) : ProcessHandler() {
  val process: Process = commandLine.createProcess()

  override fun startNotify() {
    notifyStarted()
    val out = pump(process.inputStream, ProcessOutputTypes.STDOUT)
    val err = pump(process.errorStream, ProcessOutputTypes.STDERR)
    thread(isDaemon = true, name = "process waiter") {
      val code = process.waitFor()
      out.join(1000)
      err.join(1000)
      notifyTerminated(code)
    }
  }

  /** Asks the process to end (SIGTERM). */
  override fun destroyProcess() {
    process.destroy()
  }
}
