// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.EditorEventMulticaster: listeners of every
// document and editor.
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A class with public listener lists, whereas IntelliJ's EditorEventMulticaster is an interface
 * reached only through add and remove methods.
 */
class EditorEventMulticaster {
  val documentListeners = CopyOnWriteArrayList<DocumentListener>()
  val caretListeners = CopyOnWriteArrayList<CaretListener>()
  val selectionListeners = CopyOnWriteArrayList<SelectionListener>()

  fun addDocumentListener(listener: DocumentListener) {
    documentListeners.add(listener)
  }

  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    documentListeners.add(listener)
    Disposer.register(parentDisposable) { documentListeners.remove(listener) }
  }

  fun removeDocumentListener(listener: DocumentListener) {
    documentListeners.remove(listener)
  }

  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
    caretListeners.add(listener)
    Disposer.register(parentDisposable) { caretListeners.remove(listener) }
  }

  fun addSelectionListener(listener: SelectionListener) {
    selectionListeners.add(listener)
  }

  fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable) {
    selectionListeners.add(listener)
    Disposer.register(parentDisposable) { selectionListeners.remove(listener) }
  }
}
