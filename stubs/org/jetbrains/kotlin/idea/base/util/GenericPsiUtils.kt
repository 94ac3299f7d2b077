// Stands in for the Kotlin plug-in's GenericPsiUtils: the module a PSI element's file belongs to.
package org.jetbrains.kotlin.idea.base.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement

object GenericPsiUtils {
  @JvmStatic
  fun getModule(element: PsiElement): Module? {
    val file = element.containingFile?.virtualFile ?: return null
    return ModuleUtilCore.findModuleForFile(file, element.project)
  }
}
