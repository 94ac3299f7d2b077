package com.android.studio.ml.bot.commands

import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.util.ui.TextTransferable

/** Copy the given response to the clipboard */
internal fun Environment.copyResponse(responseToSave: String) {
  // Replaces whatever the clipboard currently holds with the plain text.
  CopyPasteManager.getInstance().setContents(TextTransferable(responseToSave))
}
