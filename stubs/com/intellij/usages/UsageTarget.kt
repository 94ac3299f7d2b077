// Stand-in for the IntelliJ Platform's com.intellij.usages.UsageTarget and UsageTargetUtil.
package com.intellij.usages

import com.intellij.psi.PsiElement

interface UsageTarget {
  val name: String?
}

/** A usage target that is a PSI element. */
class PsiElementUsageTarget(val element: PsiElement) : UsageTarget {
  override val name: String? get() = (element as? com.intellij.psi.PsiNamedElement)?.name
}

object UsageTargetUtil {
  @JvmStatic fun findUsageTargets(element: PsiElement): Array<UsageTarget> = arrayOf(PsiElementUsageTarget(element))
}
