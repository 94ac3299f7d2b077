// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.CaretModel (one caret here).
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.CaretListener

interface CaretModel {
  val primaryCaret: Caret
  val currentCaret: Caret get() = primaryCaret
  val allCarets: List<Caret> get() = listOf(primaryCaret)
  val caretCount: Int get() = 1
  val offset: Int get() = primaryCaret.offset
  val logicalPosition: LogicalPosition get() = primaryCaret.logicalPosition

  fun moveToOffset(offset: Int) = primaryCaret.moveToOffset(offset)

  fun moveToLogicalPosition(pos: LogicalPosition) = moveToOffset(primaryCaret.editor.logicalPositionToOffset(pos))

  fun addCaretListener(listener: CaretListener)

  /**
   * The listener is not removed when parentDisposable is disposed here, unlike the platform.
   */
  fun addCaretListener(listener: CaretListener, parentDisposable: com.intellij.openapi.Disposable) = addCaretListener(listener)

  fun removeCaretListener(listener: CaretListener)
}
