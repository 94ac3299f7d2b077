// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.SyntaxHighlighter: a lexer
// and the colour keys of its token types.
package com.intellij.openapi.fileTypes

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.tree.IElementType

interface SyntaxHighlighter {
  val highlightingLexer: Lexer

  fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey>
}
