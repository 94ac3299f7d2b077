// Stands in for the IDE's Java PSI com.intellij.psi.JavaPsiFacade: finds classes by qualified name
// and packages among the project's Java and Kotlin files (the plain PSI, see PlainPsiFile).
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiShortNamesCache

class JavaPsiFacade private constructor(private val project: Project) {
  /** The class named [qualifiedName] (`pkg.Outer.Inner`) in [scope], or null. */
  fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? {
    var found: PsiClass? = null
    PsiShortNamesCache.getInstance(project).processClassesWithName(qualifiedName.substringAfterLast('.'), { element ->
      if ((element as? PsiClass)?.qualifiedName == qualifiedName) found = element
      found == null
    }, scope, null)
    return found
  }

  /** The package [qualifiedName] if a project file declares it or a package inside it. */
  fun findPackage(qualifiedName: String): PsiPackage? {
    var found = false
    ProjectFileIndex.getInstance(project).iterateContent { file ->
      val owner = if (file.isDirectory || file.extension !in setOf("kt", "kts", "java")) null else PsiManager.getInstance(project).findFile(file) as? PsiClassOwner
      val pkg = owner?.packageName
      if (pkg != null && (pkg == qualifiedName || pkg.startsWith("$qualifiedName."))) found = true
      !found
    }
    return if (found) PsiPackage(qualifiedName) else null
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): JavaPsiFacade = JavaPsiFacade(project)
  }
}
