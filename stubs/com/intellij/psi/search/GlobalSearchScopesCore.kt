// Stand-in for the IntelliJ Platform's com.intellij.psi.search.GlobalSearchScopesCore.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

object GlobalSearchScopesCore {
  @JvmStatic
  fun directoryScope(project: Project, directory: VirtualFile, withSubdirectories: Boolean): GlobalSearchScope =
    GlobalSearchScope(project) {
      if (withSubdirectories) VfsUtilCore.isAncestor(directory, it, true) else it.parent == directory
    }
}
