package com.google.tools.intellij.aiplugin.util

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem

/** File contents for the diffs of proposed changes. */
object DiffUtils {
  /** The current text of the file at [filePath] (its unsaved editor text if open), or null when there is no such file. */
  fun getFileContent(filePath: String): String? {
    val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath) ?: return null
    return runReadAction { FileDocumentManager.getInstance().getDocument(file)?.text }
  }
}
