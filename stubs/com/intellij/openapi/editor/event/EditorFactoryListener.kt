// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.EditorFactoryListener.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory

interface EditorFactoryListener : java.util.EventListener {
  fun editorCreated(event: EditorFactoryEvent) {}

  fun editorReleased(event: EditorFactoryEvent) {}
}

class EditorFactoryEvent(val factory: EditorFactory, val editor: Editor)
