// Stand-in for the IntelliJ Platform's action helpers (com.intellij.openapi.application.actions.kt): they run at once.
package com.intellij.openapi.application

import javax.swing.SwingUtilities

fun <T> runReadAction(runnable: () -> T): T = runnable()

fun <T> runWriteAction(runnable: () -> T): T = runnable()

fun <T> runUndoTransparentWriteAction(runnable: () -> T): T = runnable()

fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return runnable()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(runnable) }
  return result!!.getOrThrow()
}

/**
 * modalityState is ignored, so the runnable may run while a modal dialog is open, unlike the
 * platform.
 */
fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) {
  SwingUtilities.invokeLater(runnable)
}
