// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.WriteAction: runs at once.
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable
import javax.swing.SwingUtilities

/**
 * Runs each action at once with no write lock or thread check, unlike the platform's write
 * actions.
 */
object WriteAction {
  @JvmStatic fun run(action: Runnable) = action.run()

  @JvmStatic fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()

  @JvmStatic fun runAndWait(action: Runnable) {
    if (SwingUtilities.isEventDispatchThread()) action.run() else SwingUtilities.invokeAndWait(action)
  }

  @JvmStatic fun <T, E : Throwable> computeAndWait(action: ThrowableComputable<T, E>): T = invokeAndWaitIfNeeded { action.compute() }
}
