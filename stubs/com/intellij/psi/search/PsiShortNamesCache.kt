// Stands in for the IDE's Java PSI com.intellij.psi.search.PsiShortNamesCache: classes, methods and
// fields by short name, found by reading the plain PSI of the Java and Kotlin files in the scope
// (there is no index).
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMethod
import com.intellij.psi.impl.PlainPsiFile
import com.intellij.util.Processor
import com.intellij.util.indexing.IdFilter

class PsiShortNamesCache private constructor(private val project: Project) {
  /** Each returns false when [processor] stopped the iteration. */
  fun processClassesWithName(name: String, processor: Processor<in PsiClass>, scope: GlobalSearchScope, filter: IdFilter?): Boolean =
    process(name, scope) { (it as? PsiClass)?.let(processor::process) ?: true }

  fun processMethodsWithName(name: String, processor: Processor<in PsiMethod>, scope: GlobalSearchScope, filter: IdFilter?): Boolean =
    process(name, scope) { (it as? PsiMethod)?.let(processor::process) ?: true }

  fun processFieldsWithName(name: String, processor: Processor<in PsiField>, scope: GlobalSearchScope, filter: IdFilter?): Boolean =
    process(name, scope) { (it as? PsiField)?.let(processor::process) ?: true }

  fun getClassesByName(name: String, scope: GlobalSearchScope): Array<PsiClass> {
    val found = mutableListOf<PsiClass>()
    processClassesWithName(name, { found += it; true }, scope, null)
    return found.toTypedArray()
  }

  private fun process(name: String, scope: GlobalSearchScope, processor: (PsiElement) -> Boolean): Boolean =
    ProjectFileIndex.getInstance(project).iterateContent { file ->
      if (file.isDirectory || file.extension !in setOf("kt", "kts", "java") || !scope.contains(file)) return@iterateContent true
      val psi = PsiManager.getInstance(project).findFile(file) as? PlainPsiFile ?: return@iterateContent true
      psi.declarations.filter { it.name == name }.all(processor)
    }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiShortNamesCache = PsiShortNamesCache(project)
  }
}
