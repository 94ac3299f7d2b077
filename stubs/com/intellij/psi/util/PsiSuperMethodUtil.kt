// Stands in for the IDE's Java PSI com.intellij.psi.util.PsiSuperMethodUtil. The plain PSI knows
// supertypes only by name: a class whose header (before its body) names the other method's class.
package com.intellij.psi.util

import com.intellij.psi.PsiMethod

object PsiSuperMethodUtil {
  /** Whether [superMethod] is overridden (or implemented) by [method]. */
  @JvmStatic
  fun isSuperMethod(superMethod: PsiMethod, method: PsiMethod): Boolean {
    if (superMethod.name != method.name) return false
    val superClass = superMethod.containingClass?.name ?: return false
    val cls = method.containingClass ?: return false
    val header = cls.text.substringBefore('{').substringAfter(cls.name.orEmpty())
    return Regex("\\b${Regex.escape(superClass)}\\b").containsMatchIn(header)
  }
}
