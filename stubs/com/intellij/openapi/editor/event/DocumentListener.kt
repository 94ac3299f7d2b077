// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.DocumentListener.
package com.intellij.openapi.editor.event

import java.util.EventListener

interface DocumentListener : EventListener {
  fun beforeDocumentChange(event: DocumentEvent) {}

  fun documentChanged(event: DocumentEvent) {}
}
