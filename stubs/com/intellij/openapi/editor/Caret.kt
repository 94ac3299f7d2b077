// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Caret.
package com.intellij.openapi.editor

interface Caret {
  val editor: Editor
  val offset: Int
  val logicalPosition: LogicalPosition get() = editor.offsetToLogicalPosition(offset)
  /**
   * Every caret here shares the editor's one selection, unlike the platform, where each caret has
   * its own.
   */
  val selectionStart: Int get() = editor.selectionModel.selectionStart
  val selectionEnd: Int get() = editor.selectionModel.selectionEnd
  val selectedText: String? get() = editor.selectionModel.selectedText

  fun hasSelection(): Boolean = editor.selectionModel.hasSelection()

  fun moveToOffset(offset: Int)

  fun setSelection(startOffset: Int, endOffset: Int) = editor.selectionModel.setSelection(startOffset, endOffset)

  fun removeSelection() = editor.selectionModel.removeSelection()
}
