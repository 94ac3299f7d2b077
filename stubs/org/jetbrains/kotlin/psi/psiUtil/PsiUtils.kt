// Stands in for the Kotlin plug-in's org.jetbrains.kotlin.psi.psiUtil helpers: sibling navigation
// that skips whitespace.
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.PsiElement

/** The nearest earlier sibling that is not whitespace ([this] itself first when [withItself]). */
fun PsiElement.getPrevSiblingIgnoringWhitespace(withItself: Boolean = false): PsiElement? {
  if (withItself && text.isNotBlank()) return this
  val siblings = parent?.children ?: return null
  val index = siblings.indexOf(this)
  for (i in index - 1 downTo 0) {
    if (siblings[i].text.isNotBlank()) return siblings[i]
  }
  return null
}
