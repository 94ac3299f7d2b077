// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.ProjectLocator: which open project
// a file belongs to, by the project folders.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

class ProjectLocator {
  /** The open project whose folder holds [file], or null. */
  fun guessProjectForFile(file: VirtualFile): Project? =
    ProjectManager.getInstance().openProjects.firstOrNull { project ->
      val base = project.basePath ?: return@firstOrNull false
      file.path == base || file.path.startsWith("$base/")
    }

  companion object {
    private val instance = ProjectLocator()

    @JvmStatic fun getInstance(): ProjectLocator = instance
  }
}
