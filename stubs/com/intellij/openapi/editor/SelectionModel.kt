// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.SelectionModel.
package com.intellij.openapi.editor

interface SelectionModel {
  val selectionStart: Int
  val selectionEnd: Int
  val selectedText: String?
  val leadSelectionOffset: Int get() = selectionEnd

  fun hasSelection(): Boolean = selectionStart != selectionEnd

  fun setSelection(startOffset: Int, endOffset: Int)

  fun removeSelection()

  fun selectLineAtCaret()
}
