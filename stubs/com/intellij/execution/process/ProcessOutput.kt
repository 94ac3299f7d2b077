// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessOutput: what a
// finished process printed, and its exit code.
package com.intellij.execution.process

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int)
