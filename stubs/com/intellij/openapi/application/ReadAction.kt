// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ReadAction: runs at once.
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable

object ReadAction {
  @JvmStatic fun run(action: Runnable) = action.run()

  @JvmStatic fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()

  /** A read action that the stand-in runs at once, on the calling thread. */
  @JvmStatic fun <T> nonBlocking(action: java.util.concurrent.Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(action)
}

class NonBlockingReadAction<T> internal constructor(private val action: java.util.concurrent.Callable<T>) {
  fun inSmartMode(project: com.intellij.openapi.project.Project): NonBlockingReadAction<T> = this

  fun executeSynchronously(): T = action.call()
}
