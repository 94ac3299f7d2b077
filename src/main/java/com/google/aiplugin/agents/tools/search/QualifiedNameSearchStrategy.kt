package com.google.aiplugin.agents.tools.search

import com.intellij.psi.PsiElement

/** How to search a qualified name whose last part is not a declaration of its own. */
object QualifiedNameSearchStrategy {
  /** Search [symbolToSearch] and map each hit with [adjustment]. */
  data class SearchStrategy(val symbolToSearch: String, val adjustment: (PsiElement) -> PsiElement?)

  /**
   * `Outer.Companion` and `Outer.INSTANCE` name the object of class `Outer`: the class is searched.
   * Other names need no strategy.
   */
  fun getSearchStrategy(qualifier: String, shortName: String): SearchStrategy? =
    if (shortName == "Companion" || shortName == "INSTANCE") {
      SearchStrategy(qualifier.substringAfterLast('.').substringAfterLast('#')) { it }
    } else {
      null
    }
}
