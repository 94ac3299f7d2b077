// Stand-in for the IntelliJ Platform's PSI helpers of com.intellij.psi.util (psiTreeUtil.kt).
package com.intellij.psi.util

import com.intellij.psi.PsiElement

/** Whether this element contains [element] (or is it, unless [strict]). */
fun PsiElement.isAncestor(element: PsiElement, strict: Boolean = false): Boolean {
  var current: PsiElement? = if (strict) element.parent else element
  while (current != null) {
    if (current == this) return true
    current = current.parent
  }
  return false
}
