// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.RangeMarker: a range that follows document edits.
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

interface RangeMarker : UserDataHolder {
  val document: Document
  val startOffset: Int
  val endOffset: Int
  val isValid: Boolean
  val textRange: TextRange get() = TextRange(startOffset, endOffset)

  fun dispose()

  fun setGreedyToLeft(greedy: Boolean) {}

  fun setGreedyToRight(greedy: Boolean) {}
}
