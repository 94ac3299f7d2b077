// Stand-in for the IntelliJ Platform's com.intellij.ide.actions.QualifiedNameProviderUtil: the
// qualified names of the plain PSI's declarations (`pkg.Outer.Inner`, `pkg.Outer#member`).
package com.intellij.ide.actions

import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PlainDeclaration

object QualifiedNameProviderUtil {
  @JvmStatic fun getQualifiedName(element: PsiElement): String? = (element as? PlainDeclaration)?.qualifiedName
}
