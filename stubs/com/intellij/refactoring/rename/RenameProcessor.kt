// Stand-in for the IntelliJ Platform's com.intellij.refactoring.rename.RenameProcessor: renames a named
// element. The plain PSI has no references, so the name is replaced as a whole word throughout the
// element's file.
package com.intellij.refactoring.rename

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement

class RenameProcessor(
  private val project: Project,
  private val element: PsiElement,
  private val newName: String,
  private val searchInComments: Boolean,
  private val searchTextOccurrences: Boolean,
) {
  fun run() {
    val oldName = (element as? PsiNamedElement)?.name ?: return
    val file = element.containingFile ?: return
    val documents = PsiDocumentManager.getInstance(project)
    val document = documents.getDocument(file) ?: return
    WriteCommandAction.runWriteCommandAction(project, Runnable {
      document.setText(document.text.replace(Regex("\\b${Regex.escape(oldName)}\\b"), Regex.escapeReplacement(newName)))
      documents.commitDocument(document)
    })
  }
}
