// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffContentFactory: the sides of a diff,
// from files (their documents) or from text.
package com.intellij.diff

import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.contents.PlainDiffContent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

class DiffContentFactory private constructor() {
  /** The file's document, or its saved text when it has none. */
  fun create(project: Project?, file: VirtualFile): DiffContent =
    FileDocumentManager.getInstance().getDocument(file)?.let { DocumentContent(it, file) }
      ?: PlainDiffContent(VfsUtilCore.loadText(file), file)

  fun create(project: Project?, text: String): DiffContent = PlainDiffContent(text, null)

  fun create(project: Project?, text: String, highlightFile: VirtualFile?): DiffContent = PlainDiffContent(text, highlightFile)

  /** A side showing [text] as a file of [fileType] would, in a document of its own. */
  fun create(project: Project?, text: String, fileType: com.intellij.openapi.fileTypes.FileType?): DocumentContent =
    DocumentContent(com.intellij.openapi.editor.EditorFactory.getInstance().createDocument(text), null)

  fun createEmpty(): DiffContent = PlainDiffContent("", null)

  companion object {
    private val instance = DiffContentFactory()

    @JvmStatic fun getInstance(): DiffContentFactory = instance
  }
}
