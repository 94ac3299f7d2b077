// Stand-in for the IntelliJ Platform's com.intellij.psi.search.GlobalSearchScope: a set of files
// decided by a predicate.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile

open class GlobalSearchScope(val project: Project?, private val predicate: (VirtualFile) -> Boolean) {
  open fun contains(file: VirtualFile): Boolean = predicate(file)

  fun intersectWith(other: GlobalSearchScope): GlobalSearchScope = GlobalSearchScope(project) { contains(it) && other.contains(it) }

  fun uniteWith(other: GlobalSearchScope): GlobalSearchScope = GlobalSearchScope(project) { contains(it) || other.contains(it) }

  companion object {
    @JvmStatic
    fun projectScope(project: Project): GlobalSearchScope =
      GlobalSearchScope(project) { ProjectFileIndex.getInstance(project).isInContent(it) }

    /** The project and its libraries; the stand-in project has no libraries. */
    @JvmStatic fun allScope(project: Project): GlobalSearchScope = projectScope(project)

    /** The files of any of [scopes]. */
    @JvmStatic fun union(scopes: Collection<GlobalSearchScope>): GlobalSearchScope =
      GlobalSearchScope(scopes.firstOrNull()?.project) { file -> scopes.any { it.contains(file) } }

    @JvmStatic fun everythingScope(project: Project): GlobalSearchScope = GlobalSearchScope(project) { true }

    @JvmStatic fun fileScope(project: Project, file: VirtualFile): GlobalSearchScope = GlobalSearchScope(project) { it == file }

    @JvmStatic val EMPTY_SCOPE: GlobalSearchScope = GlobalSearchScope(null) { false }
  }
}
