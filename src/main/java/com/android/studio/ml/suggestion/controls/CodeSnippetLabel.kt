package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import java.awt.Font
import javax.swing.JLabel

/** A piece of removed code in the editor's font; changed pieces get the background of [key]. */
class CodeSnippetLabel(snippet: CodeDisplayRow.Snippet, key: TextAttributesKey, editor: Editor) : JLabel(snippet.text) {
  init {
    font = Font(Font.MONOSPACED, Font.PLAIN, editor.contentComponent.font?.size ?: 12)
    if (snippet.isChanged) {
      isOpaque = true
      background = editor.colorsScheme.getAttributes(key).backgroundColor
    }
  }
}
