// Stand-in for the IntelliJ Platform's com.intellij.refactoring.rename.PsiElementRenameHandler: renames a
// declaration and the whole-word uses of its name in the project's source files, in one write command.
package com.intellij.refactoring.rename

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement

object PsiElementRenameHandler {
  private val SOURCE_EXTENSIONS = setOf("kt", "kts", "java", "xml")

  @JvmStatic
  fun rename(element: PsiElement, project: Project, nameSuggestionContext: PsiElement?, editor: Editor?, newName: String) {
    val oldName = (element as? PsiNamedElement)?.name ?: return
    if (oldName == newName) return
    val word = Regex("\\b${Regex.escape(oldName)}\\b")
    val files = mutableListOf<VirtualFile>()
    project.guessProjectDir()?.let { root ->
      VfsUtilCore.iterateChildrenRecursively(root, null) { file ->
        if (!file.isDirectory && file.extension in SOURCE_EXTENSIONS) files += file
        true
      }
    }
    WriteCommandAction.runWriteCommandAction(project, Runnable {
      for (file in files) {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: continue
        val text = document.text
        // Every whole-word match is replaced, including same-named unrelated declarations, whereas
        // the platform renames only references that resolve to the element.
        if (word.containsMatchIn(text)) document.setText(word.replace(text, newName))
      }
    })
  }
}
