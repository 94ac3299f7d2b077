// Stands in for the Android plug-in's fast compilation results (com.android.tools.compile.fast
// CompilationResult, isSuccess).
package com.android.tools.compile.fast

sealed class CompilationResult {
  object Success : CompilationResult()

  class RequestException(val e: Throwable) : CompilationResult()

  class CompilationError(val e: Throwable? = null) : CompilationResult()
}

val CompilationResult.isSuccess: Boolean
  get() = this == CompilationResult.Success
