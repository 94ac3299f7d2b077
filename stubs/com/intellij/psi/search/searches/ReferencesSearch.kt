// Stand-in for the IntelliJ Platform's com.intellij.psi.search.searches.ReferencesSearch: the
// references in the project's files that resolve to the element.
package com.intellij.psi.search.searches

import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.Query

object ReferencesSearch {
  @JvmStatic
  @JvmOverloads
  fun search(element: PsiElement, scope: GlobalSearchScope? = null): Query<PsiReference> = Query {
    val name = (element as? PsiNamedElement)?.name ?: return@Query emptySequence()
    val project = element.project
    val files = mutableListOf<com.intellij.psi.PsiFile>()
    ProjectFileIndex.getInstance(project).iterateContent { file ->
      if (!file.isDirectory && (scope == null || scope.contains(file))) PsiManager.getInstance(project).findFile(file)?.let { files.add(it) }
      true
    }
    files.asSequence().flatMap { file ->
      val refs = mutableListOf<PsiReference>()
      if (file.text.contains(name)) {
        PsiTreeUtil.processElements(file) { e ->
          val ref = e.reference
          // Only an element whose whole text equals the name counts, so a reference spanning more
          // text, such as a qualified name, is missed here, unlike the platform.
          if (ref != null && e.text == name && ref.resolve() == element) refs.add(ref)
          true
        }
      }
      refs.asSequence()
    }
  }

  /** The references to [element] inside [scope]. */
  @JvmStatic
  fun search(element: PsiElement, scope: com.intellij.psi.search.LocalSearchScope): Query<PsiReference> = Query {
    search(element, null as GlobalSearchScope?).findAll().asSequence().filter { scope.containsRange(it.element) }
  }
}
