// Stand-in for the IntelliJ Platform's process helpers in com.intellij.util.io (awaitExit).
package com.intellij.util.io

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext

/** Suspends until the process ends; returns its exit code. */
suspend fun Process.awaitExit(): Int = withContext(Dispatchers.IO) { onExit().await().exitValue() }
