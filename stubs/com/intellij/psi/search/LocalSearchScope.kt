// Stand-in for the IntelliJ Platform's com.intellij.psi.search.LocalSearchScope: the text of some
// elements (a function body, a block), to search within.
package com.intellij.psi.search

import com.intellij.psi.PsiElement

class LocalSearchScope(vararg val scope: PsiElement) {
  /** Whether [element] lies inside one of the scope's elements. */
  fun containsRange(element: PsiElement): Boolean =
    scope.any { it.containingFile?.virtualFile == element.containingFile?.virtualFile && it.textRange.contains(element.textRange) }
}
