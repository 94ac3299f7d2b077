// Stand-in for the IntelliJ Platform's com.intellij.execution.util.ExecUtil: runs a command line
// to its end.
package com.intellij.execution.util

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import java.util.concurrent.CompletableFuture

object ExecUtil {
  @JvmStatic
  fun execAndGetOutput(commandLine: GeneralCommandLine): ProcessOutput {
    // A process that cannot start throws IOException here, not the platform's ExecutionException.
    val process = commandLine.createProcess()
    process.outputStream.close()
    val stderr = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
    val stdout = process.inputStream.bufferedReader().readText()
    return ProcessOutput(stdout, stderr.get(), process.waitFor())
  }
}
