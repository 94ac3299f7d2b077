// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.ProjectFileIndex: the project's
// one content root is its folder; the VCS and IDE folders in it are excluded.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex(private val project: Project) {
  private val excludedNames = setOf(".git", ".idea")

  private fun contentRoot(): VirtualFile? = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

  fun getContentRootForFile(file: VirtualFile): VirtualFile? = contentRoot()?.takeIf { isInContent(file) }

  fun isInContent(file: VirtualFile): Boolean {
    val root = contentRoot() ?: return false
    if (!VfsUtilCore.isAncestor(root, file, false)) return false
    return !isExcluded(file)
  }

  fun isExcluded(file: VirtualFile): Boolean {
    val root = contentRoot() ?: return false
    var f: VirtualFile? = file
    while (f != null && f != root) {
      if (f.name in excludedNames) return true
      f = f.parent
    }
    return false
  }

  fun isInSourceContent(file: VirtualFile): Boolean = isInContent(file)

  /** In the project's content and not excluded. */
  fun isInProject(file: VirtualFile): Boolean = isInContent(file) && !isExcluded(file)

  fun isInLibrary(file: VirtualFile): Boolean = false

  /** Visits every file and folder in the content, folders before their children. */
  fun iterateContent(processor: ContentIterator): Boolean {
    val root = contentRoot() ?: return true
    return iterate(root, processor)
  }

  private fun iterate(dir: VirtualFile, processor: ContentIterator): Boolean {
    if (!processor.processFile(dir)) return false
    for (child in dir.children.sortedBy { it.name }) {
      if (child.name in excludedNames) continue
      if (child.isDirectory) {
        if (!iterate(child, processor)) return false
      } else if (!processor.processFile(child)) {
        return false
      }
    }
    return true
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectFileIndex = ProjectFileIndex(project)
  }
}
