package com.android.studio.ml.bot.action

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange

object CodeSelectionUtils {
  /** The primary caret's selection, or null when nothing is selected. */
  fun getSelectionRange(editor: Editor): TextRange? {
    val selection = editor.selectionModel
    return if (selection.hasSelection()) TextRange(selection.selectionStart, selection.selectionEnd) else null
  }
}
