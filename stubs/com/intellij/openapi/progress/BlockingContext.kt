// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.blockingContext: runs blocking code from a
// coroutine (here at once, on the coroutine's thread).
package com.intellij.openapi.progress

suspend fun <T> blockingContext(action: () -> T): T = action()
