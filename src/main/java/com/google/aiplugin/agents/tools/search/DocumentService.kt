/*
 * Looks up the editor document of a file from its absolute path, through the local file system and
 * the file document manager.
 */
package com.google.aiplugin.agents.tools.search

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem

/** The document of a file by path. */
@Service(Service.Level.PROJECT)
class DocumentService(private val project: Project) {
  /**
   * Null when no file exists at the path or when the document manager gives none for it.
   */
  fun getDocument(path: String): Document? =
    LocalFileSystem.getInstance().findFileByPath(path)?.let { FileDocumentManager.getInstance().getDocument(it) }
}
