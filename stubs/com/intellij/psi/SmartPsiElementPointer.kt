// Stand-in for the IntelliJ Platform's com.intellij.psi.SmartPsiElementPointer: a lasting handle
// on a PSI element.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface SmartPsiElementPointer<E : PsiElement> {
  val element: E?
  val containingFile: PsiFile? get() = element?.containingFile
  val virtualFile: VirtualFile? get() = containingFile?.virtualFile
  val project: Project

  /** Where the element is in its file now. */
  val range: com.intellij.openapi.util.TextRange? get() = element?.textRange
}
