// Stand-in for the IntelliJ Platform's com.intellij.psi.util.PsiTreeUtil.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.search.PsiElementProcessor

object PsiTreeUtil {
  @JvmStatic
  @JvmOverloads
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? {
    var e: PsiElement? = if (strict) element?.parent else element
    // Unlike the platform, which gives null on reaching a file, this walk goes on above the file.
    while (e != null) {
      if (aClass.isInstance(e)) return aClass.cast(e)
      e = e.parent
    }
    return null
  }

  /** Visits [element] and its descendants, parents first; false if the processor stopped. */
  @JvmStatic
  fun processElements(element: PsiElement, processor: PsiElementProcessor<PsiElement>): Boolean {
    if (!processor.execute(element)) return false
    return element.children.all { processElements(it, processor) }
  }

  @JvmStatic
  fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): Collection<T> {
    val result = mutableListOf<T>()
    element?.children?.forEach { processElements(it) { e -> if (aClass.isInstance(e)) result.add(aClass.cast(e)); true } }
    return result
  }
}
