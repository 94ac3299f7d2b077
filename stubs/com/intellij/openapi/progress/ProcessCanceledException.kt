// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.ProcessCanceledException.
package com.intellij.openapi.progress

open class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause), com.intellij.openapi.diagnostic.ControlFlowException
