// Stand-in for the IntelliJ Platform's com.intellij.ui.DocumentAdapter: one callback for any change of a Swing
// text document.
package com.intellij.ui

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

abstract class DocumentAdapter : DocumentListener {
  protected abstract fun textChanged(e: DocumentEvent)

  override fun insertUpdate(e: DocumentEvent) = textChanged(e)

  override fun removeUpdate(e: DocumentEvent) = textChanged(e)

  override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}
