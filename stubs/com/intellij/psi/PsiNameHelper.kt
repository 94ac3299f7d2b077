// Stands in for the IDE's Java PSI com.intellij.psi.PsiNameHelper: the Java language's name rules.
package com.intellij.psi

import com.intellij.openapi.project.Project

class PsiNameHelper private constructor() {
  /** Whether [text] is a Java keyword (or one of the literals true, false, null). */
  fun isKeyword(text: String): Boolean = text in KEYWORDS

  companion object {
    private val INSTANCE = PsiNameHelper()

    private val KEYWORDS =
      ("abstract assert boolean break byte case catch char class const continue default do double else enum extends " +
        "final finally float for goto if implements import instanceof int interface long native new package private " +
        "protected public return short static strictfp super switch synchronized this throw throws transient try void " +
        "volatile while true false null")
        .split(' ').toSet()

    @JvmStatic fun getInstance(project: Project): PsiNameHelper = INSTANCE
  }
}
