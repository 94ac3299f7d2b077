// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.GeneralCommandLine: a
// command line to start a process with, over java.lang.ProcessBuilder.
package com.intellij.execution.configurations

import java.io.File

open class GeneralCommandLine(vararg command: String) {
  var exePath: String = command.firstOrNull() ?: ""
    private set
  val parametersList: MutableList<String> = command.drop(1).toMutableList()
  val environment: MutableMap<String, String> = mutableMapOf()
  var workDirectory: File? = null
    private set
  var isRedirectErrorStream: Boolean = false
    private set

  fun withExePath(path: String) = apply { exePath = path }

  fun withParameters(parameters: List<String>) = apply { parametersList += parameters }

  fun withParameters(vararg parameters: String) = apply { parametersList += parameters }

  fun addParameter(parameter: String) = apply { parametersList += parameter }

  fun withWorkDirectory(dir: String?) = apply { workDirectory = dir?.let(::File) }

  fun withEnvironment(name: String, value: String) = apply { environment[name] = value }

  fun withRedirectErrorStream(redirect: Boolean) = apply { isRedirectErrorStream = redirect }

  fun getCommandLineList(): List<String> = listOf(exePath) + parametersList

  val commandLineString: String
    get() = getCommandLineList().joinToString(" ") { if (it.contains(' ')) "\"$it\"" else it }

  /**
   * Unlike the platform class, which checks that the work directory exists and reports start
   * failures as ExecutionException, this stub lets ProcessBuilder.start throw IOException.
   */
  fun createProcess(): Process =
    ProcessBuilder(getCommandLineList())
      .redirectErrorStream(isRedirectErrorStream)
      .apply {
        workDirectory?.let { directory(it) }
        environment().putAll(environment)
      }
      .start()
}
