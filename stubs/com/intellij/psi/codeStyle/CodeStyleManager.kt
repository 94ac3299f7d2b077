// Stand-in for the IntelliJ Platform's com.intellij.psi.codeStyle.CodeStyleManager: the stand-in host has no
// formatter, so code keeps the layout it was written with.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class CodeStyleManager private constructor(val project: Project) {
  fun reformat(element: PsiElement): PsiElement = element

  fun reformat(element: PsiElement, canChangeWhiteSpacesOnly: Boolean): PsiElement = element

  companion object {
    @JvmStatic fun getInstance(project: Project): CodeStyleManager = CodeStyleManager(project)
  }
}
