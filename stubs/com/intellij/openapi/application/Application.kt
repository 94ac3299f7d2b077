// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.Application (implemented by standin.ide.ApplicationImpl).
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.ThrowableComputable
import java.util.concurrent.Callable
import java.util.concurrent.Future
import javax.swing.SwingUtilities

interface Application : ComponentManager {
  val isUnitTestMode: Boolean
  val isInternal: Boolean
  val isHeadlessEnvironment: Boolean
  val isCommandLine: Boolean get() = false
  val isEAP: Boolean get() = false

  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
  /**
   * Read and write access always report true and the assert methods do nothing, so threading
   * mistakes the platform would report pass silently here.
   */
  val isReadAccessAllowed: Boolean get() = true
  val isWriteAccessAllowed: Boolean get() = true

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)

  /**
   * The expired condition is ignored, so the runnable still runs after it turns true; the platform
   * drops it.
   */
  fun invokeLater(runnable: Runnable, expired: Condition<*>) = invokeLater(runnable)

  fun invokeLater(runnable: Runnable, state: ModalityState, expired: Condition<*>) = invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  }

  fun invokeAndWait(runnable: Runnable, modalityState: ModalityState) = invokeAndWait(runnable)

  fun executeOnPooledThread(action: Runnable): Future<*>

  fun <T> executeOnPooledThread(action: Callable<T>): Future<T>

  fun runReadAction(action: Runnable) = action.run()

  fun <T> runReadAction(computation: Computable<T>): T = computation.compute()

  fun <T, E : Throwable> runReadAction(computation: ThrowableComputable<T, E>): T = computation.compute()

  fun runWriteAction(action: Runnable) = action.run()

  fun <T> runWriteAction(computation: Computable<T>): T = computation.compute()

  fun <T, E : Throwable> runWriteAction(computation: ThrowableComputable<T, E>): T = computation.compute()

  fun assertIsDispatchThread() {}

  fun assertReadAccessAllowed() {}

  fun assertWriteAccessAllowed() {}

  fun assertIsNonDispatchThread() {}

  fun saveAll() {}

  fun saveSettings() = saveAll()

  fun exit() {}
}
