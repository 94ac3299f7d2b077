// Stand-in for the IntelliJ Platform's com.intellij.psi.search.ProjectScope.
package com.intellij.psi.search

import com.intellij.openapi.project.Project

object ProjectScope {
  @JvmStatic fun getProjectScope(project: Project): GlobalSearchScope = GlobalSearchScope.projectScope(project)

  /** The stand-in project has no libraries. */
  @JvmStatic fun getLibrariesScope(project: Project): GlobalSearchScope = GlobalSearchScope(project) { false }

  @JvmStatic fun getAllScope(project: Project): GlobalSearchScope = GlobalSearchScope.allScope(project)
}
