// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiManager: one plain PSI file per
// virtual file, parsed again when the text changed.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PlainPsiFile
import java.util.concurrent.ConcurrentHashMap

class PsiManager private constructor(val project: Project) {
  private val files = ConcurrentHashMap<String, PlainPsiFile>()

  fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory || !file.isValid || file.fileType.isBinary) return null
    val text = PlainPsiFile.currentText(file)
    val cached = files[file.path]
    if (cached != null && cached.text == text) return cached
    return PlainPsiFile.create(project, file, text).also { files[file.path] = it }
  }

  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory && file.isValid) PsiDirectory(project, file) else null

  /** Forgets the parsed files; they are parsed again on the next request. */
  fun dropPsiCaches() = files.clear()

  fun areElementsEquivalent(a: PsiElement?, b: PsiElement?): Boolean =
    a == b || (a != null && b != null && a.containingFile?.virtualFile == b.containingFile?.virtualFile && a.textRange == b.textRange)

  companion object {
    private val managers = ConcurrentHashMap<Project, PsiManager>()

    @JvmStatic fun getInstance(project: Project): PsiManager = managers.computeIfAbsent(project) { PsiManager(it) }
  }
}
