// Stands in for the IntelliJ Platform's com.intellij.execution.Executor: a way to run a configuration (Run, Debug, Coverage).
package com.intellij.execution

open class Executor(val id: String)
