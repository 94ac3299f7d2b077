package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VfsUtilCore

/** A file a transform works on: its language, carets and selections, and the editor showing it. */
class FileContext(
  val file: VirtualFile,
  val language: MimeType,
  val selectedRanges: List<CaretInfo>,
  val editor: Editor?,
  private val text: String?,
) {
  /** A caret: its offset and its selection, if any (without one, the empty range at the caret). */
  data class CaretInfo(val offset: Int, private val selection: TextRange?) {
    val selectionRange: TextRange get() = selection ?: TextRange(offset, offset)

    fun hasSelection(): Boolean = !selectionRange.isEmpty
  }

  val caretInfos: List<CaretInfo> get() = selectedRanges

  val lang: MimeType get() = language

  /** The file's text: as given, else as its editor or document has it, else as saved. */
  fun content(): String =
    text
      ?: editor?.document?.text
      ?: FileDocumentManager.getInstance().getDocument(file)?.text
      ?: VfsUtilCore.loadText(file)
}
