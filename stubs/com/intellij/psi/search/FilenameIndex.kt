// Stand-in for the IntelliJ Platform's com.intellij.psi.search.FilenameIndex: file names are read
// from the project content on each call instead of from a persistent index.
package com.intellij.psi.search

import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor
import com.intellij.util.indexing.IdFilter

object FilenameIndex {
  private fun filesIn(scope: GlobalSearchScope): List<VirtualFile> {
    val project = scope.project ?: return emptyList()
    val files = mutableListOf<VirtualFile>()
    ProjectFileIndex.getInstance(project).iterateContent { file ->
      if (scope.contains(file)) files.add(file)
      true
    }
    return files
  }

  /**
   * This stub ignores the IdFilter, while the platform passes on only names from files the filter
   * accepts.
   */
  @JvmStatic
  fun processAllFileNames(processor: Processor<in String>, scope: GlobalSearchScope, filter: IdFilter?): Boolean {
    for (name in filesIn(scope).map { it.name }.distinct()) {
      if (!processor.process(name)) return false
    }
    return true
  }

  @JvmStatic
  fun getVirtualFilesByName(name: String, scope: GlobalSearchScope): Collection<VirtualFile> =
    filesIn(scope).filter { it.name == name }

  @JvmStatic
  fun getAllFilesByExt(project: com.intellij.openapi.project.Project, ext: String, scope: GlobalSearchScope): Collection<VirtualFile> =
    filesIn(scope).filter { it.extension == ext }
}
