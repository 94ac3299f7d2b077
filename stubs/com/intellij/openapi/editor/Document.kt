// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Document (implemented by standin.ide.DocumentImpl).
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
  val charsSequence: CharSequence get() = text
  val immutableCharSequence: CharSequence get() = text
  val textLength: Int get() = text.length
  val lineCount: Int
  val modificationStamp: Long
  val isWritable: Boolean get() = true

  fun getText(range: TextRange): String = range.substring(text)

  fun getLineNumber(offset: Int): Int

  fun getLineStartOffset(line: Int): Int

  fun getLineEndOffset(line: Int): Int

  fun setText(text: CharSequence)

  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

  fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)

  fun addDocumentListener(listener: DocumentListener)

  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)

  fun removeDocumentListener(listener: DocumentListener)

  fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = createRangeMarker(startOffset, endOffset, false)

  fun createRangeMarker(startOffset: Int, endOffset: Int, surviveOnExternalChange: Boolean): RangeMarker

  fun createRangeMarker(textRange: TextRange): RangeMarker = createRangeMarker(textRange.startOffset, textRange.endOffset)

  /**
   * Does nothing here, and isWritable stays true, while on the platform this makes the document
   * read-only.
   */
  fun setReadOnly(isReadOnly: Boolean) {}
}
