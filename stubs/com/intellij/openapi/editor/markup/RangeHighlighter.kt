// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.RangeHighlighter: a range of an
// editor drawn with text attributes.
package com.intellij.openapi.editor.markup

interface RangeHighlighter {
  val startOffset: Int
  val endOffset: Int
  val isValid: Boolean

  fun dispose()
}
