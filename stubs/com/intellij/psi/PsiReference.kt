// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiReference.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

/**
 * Lacks the platform's rename, binding and variant methods.
 */
interface PsiReference {
  val element: PsiElement
  val rangeInElement: TextRange
  val canonicalText: String

  fun resolve(): PsiElement?

  fun isReferenceTo(element: PsiElement): Boolean = resolve() == element
}
