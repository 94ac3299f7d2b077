// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.Project (implemented by standin.ide.ProjectImpl).
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.vfs.VirtualFile

interface Project : ComponentManager {
  val name: String

  /** The project folder. */
  val basePath: String?

  @Deprecated("Use guessProjectDir")
  val baseDir: VirtualFile?

  val projectFilePath: String?

  /** The project's workspace file (.idea/workspace.xml); the stand-in has none. */
  val workspaceFile: VirtualFile? get() = null

  val locationHash: String

  val isOpen: Boolean

  val isInitialized: Boolean

  val isDefault: Boolean get() = false

  fun save() {}

  companion object {
    const val DIRECTORY_STORE_FOLDER = ".idea"
  }
}
