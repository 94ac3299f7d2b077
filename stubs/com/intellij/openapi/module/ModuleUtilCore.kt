// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.ModuleUtilCore: the stand-in
// project has no modules of its own.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object ModuleUtilCore {
  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? = null
}
