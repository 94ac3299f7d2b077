// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessEvent: output of, or
// the end of, a process.
package com.intellij.execution.process

class ProcessEvent(val processHandler: ProcessHandler, val text: String = "", val exitCode: Int = 0)
