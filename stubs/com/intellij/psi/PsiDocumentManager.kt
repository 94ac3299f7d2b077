// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiDocumentManager: PSI is parsed from the
// documents' current text, so documents are always committed.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

class PsiDocumentManager private constructor(private val project: Project) {
  fun commitDocument(document: Document) {}

  fun commitAllDocuments() {}

  fun isCommitted(document: Document): Boolean = true

  fun getDocument(file: PsiFile): Document? = FileDocumentManager.getInstance().getDocument(file.virtualFile)

  fun getPsiFile(document: Document): PsiFile? =
    FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiDocumentManager = PsiDocumentManager(project)
  }
}
