// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiRecursiveElementWalkingVisitor: visits
// an element and, through super.visitElement, all elements below it.
package com.intellij.psi

abstract class PsiRecursiveElementWalkingVisitor : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) {
    element.children.forEach { it.accept(this) }
  }
}
