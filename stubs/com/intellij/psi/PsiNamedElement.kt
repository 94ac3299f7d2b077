// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiNamedElement.
package com.intellij.psi

interface PsiNamedElement : PsiElement {
  val name: String?
}
