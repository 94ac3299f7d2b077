// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiElementVisitor.
package com.intellij.psi

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}
