// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.EditorColors: the keys of the
// editor's own colors.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

object EditorColors {
  @JvmField
  val IDENTIFIER_UNDER_CARET_ATTRIBUTES: TextAttributesKey =
    TextAttributesKey.createTextAttributesKey("IDENTIFIER_UNDER_CARET_ATTRIBUTES", TextAttributes(backgroundColor = Color(0xED, 0xDF, 0xFC)))
}
