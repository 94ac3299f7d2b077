// Stand-in for the IntelliJ Platform's coroutine helpers (com.intellij.openapi.application.coroutines.kt):
// Dispatchers.EDT is the Swing event thread; read and write actions run at once.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Swing

@Suppress("UnusedReceiverParameter")
val Dispatchers.UI: CoroutineDispatcher
  get() = Dispatchers.Swing

suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> smartReadAction(project: Project, action: () -> T): T = action()

suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = action()

suspend fun <T> edtWriteAction(action: () -> T): T = action()

suspend fun <T> backgroundWriteAction(action: () -> T): T = action()

/** A constraint a read action waits for; all hold at once here. */
class ReadConstraint private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    fun inSmartMode(project: Project): ReadConstraint = ReadConstraint("inSmartMode")

    fun withDocumentsCommitted(project: Project): ReadConstraint = ReadConstraint("withDocumentsCommitted")
  }
}
