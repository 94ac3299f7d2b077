// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorSettings (the called settings).
package com.intellij.openapi.editor

class EditorSettings {
  /** Empty lines shown after the last line. */
  var additionalLinesCount: Int = 5
  var isAdditionalPageAtBottom: Boolean = false
  var isRightMarginShown: Boolean = true
}
