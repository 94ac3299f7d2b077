package com.google.aiplugin.agents.tools.search

import com.intellij.psi.PsiElement

/** Maps a found element to the declarations to show and to the elements whose usages to search. */
object SearchTargetResolver {
  /** The source declarations of [element], or null if it is one itself. */
  fun resolveDeclarations(element: PsiElement): List<PsiElement>? =
    element.navigationElement.takeIf { it != element }?.let { listOf(it) }

  /** Other elements whose usages count as usages of [element], or null if there are none. */
  fun resolveSearchTargets(element: PsiElement): List<PsiElement>? = resolveDeclarations(element)
}
