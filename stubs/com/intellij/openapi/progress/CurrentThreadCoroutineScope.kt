// Stand-in for the IntelliJ Platform's currentThreadCoroutineScope(): the application's scope for work an
// action starts; as on the platform, work started on the event thread runs on it (Dispatchers.EDT), so it
// begins only after the action returns.
package com.intellij.openapi.progress

import com.intellij.openapi.application.EDT
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.plus

fun currentThreadCoroutineScope(): CoroutineScope {
  val scope = standin.ide.StandInIde.application().childScope()
  return if (SwingUtilities.isEventDispatchThread()) scope + Dispatchers.EDT else scope
}
