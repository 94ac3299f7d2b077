// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.SelectionListener.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange

interface SelectionListener : java.util.EventListener {
  fun selectionChanged(e: SelectionEvent) {}
}

class SelectionEvent(val editor: Editor?, val oldRange: TextRange?, val newRange: TextRange?)
