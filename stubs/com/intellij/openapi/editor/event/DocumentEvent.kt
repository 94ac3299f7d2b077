// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.DocumentEvent.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import java.util.EventObject

open class DocumentEvent(
  val document: Document,
  val offset: Int,
  val oldFragment: CharSequence,
  val newFragment: CharSequence,
) : EventObject(document) {
  val oldLength: Int get() = oldFragment.length
  val newLength: Int get() = newFragment.length
  val moveOffset: Int get() = offset
  /**
   * This is worked out from the offsets, so it is also true for an insert into an empty document,
   * unlike the platform's flag.
   */
  val isWholeTextReplaced: Boolean get() = offset == 0 && newLength == document.textLength
}
