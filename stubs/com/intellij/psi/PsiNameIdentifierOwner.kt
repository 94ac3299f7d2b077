// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiNameIdentifierOwner.
package com.intellij.psi

interface PsiNameIdentifierOwner : PsiNamedElement {
  val nameIdentifier: PsiElement?
}
