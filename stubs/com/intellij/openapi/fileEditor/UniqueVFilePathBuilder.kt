// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.UniqueVFilePathBuilder: the shortest path
// that tells a file apart from the other files of the same name in a scope.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope

class UniqueVFilePathBuilder {
  fun getUniqueVirtualFilePath(project: Project, file: VirtualFile, scope: GlobalSearchScope): String {
    val others = FilenameIndex.getVirtualFilesByName(file.name, scope).filter { it != file }
    if (others.isEmpty()) return file.name
    val parts = file.path.split('/')
    for (count in 2..parts.size) {
      val suffix = parts.takeLast(count).joinToString("/")
      if (others.none { it.path.endsWith("/$suffix") || it.path == suffix }) return suffix
    }
    return file.path
  }

  companion object {
    private val instance = UniqueVFilePathBuilder()

    @JvmStatic fun getInstance(): UniqueVFilePathBuilder = instance
  }
}
