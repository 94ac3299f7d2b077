// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileDocumentManager (implemented by
// standin.ide.FileDocumentManagerImpl): one Document per file, saved to disk on save.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

abstract class FileDocumentManager {
  abstract fun getDocument(file: VirtualFile): Document?

  abstract fun getCachedDocument(file: VirtualFile): Document?

  abstract fun getFile(document: Document): VirtualFile?

  abstract fun saveDocument(document: Document)

  abstract fun saveAllDocuments()

  abstract fun isDocumentUnsaved(document: Document): Boolean

  abstract fun isFileModified(file: VirtualFile): Boolean

  abstract fun reloadFromDisk(document: Document)

  /** [reloadFromDisk], for a document of [project]. */
  fun reloadFromDisk(document: Document, project: com.intellij.openapi.project.Project?) = reloadFromDisk(document)

  abstract val unsavedDocuments: Array<Document>

  fun saveDocumentAsIs(document: Document) = saveDocument(document)

  companion object {
    @JvmStatic fun getInstance(): FileDocumentManager = ApplicationManager.getApplication().getService(FileDocumentManager::class.java)
  }
}
