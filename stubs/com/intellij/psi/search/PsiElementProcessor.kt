// Stand-in for the IntelliJ Platform's com.intellij.psi.search.PsiElementProcessor.
package com.intellij.psi.search

import com.intellij.psi.PsiElement

fun interface PsiElementProcessor<T : PsiElement> {
  /** Returns false to stop. */
  fun execute(element: T): Boolean
}
