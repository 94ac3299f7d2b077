// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.CaretListener.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition

/**
 * Lacks IntelliJ's caretAdded and caretRemoved callbacks.
 */
interface CaretListener : java.util.EventListener {
  fun caretPositionChanged(event: CaretEvent) {}
}

class CaretEvent(val editor: Editor, val caret: Caret?, val oldPosition: LogicalPosition, val newPosition: LogicalPosition)
