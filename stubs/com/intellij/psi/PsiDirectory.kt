// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiDirectory: a folder as PSI.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/**
 * Unlike the platform's PsiDirectory, whose children are its subdirectories and files, this stub
 * always gives no children.
 */
class PsiDirectory(override val project: Project, val virtualFile: VirtualFile) : PsiNamedElement {
  override val name: String get() = virtualFile.name
  override val parent: PsiElement? get() = virtualFile.parent?.let { PsiDirectory(project, it) }
  override val text: String get() = ""
  override val textRange: TextRange get() = TextRange.EMPTY_RANGE
  override val containingFile: PsiFile? get() = null
  override val children: Array<PsiElement> get() = emptyArray()

  fun findFile(name: String): PsiFile? = virtualFile.findChild(name)?.let { PsiManager.getInstance(project).findFile(it) }

  override fun equals(other: Any?): Boolean = other is PsiDirectory && other.virtualFile == virtualFile

  override fun hashCode(): Int = virtualFile.hashCode()
}
