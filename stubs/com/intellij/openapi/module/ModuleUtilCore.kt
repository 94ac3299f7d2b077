// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.ModuleUtilCore: a file's module
// is the module (see ModuleManager) whose folder holds it.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

object ModuleUtilCore {
  /** The module a PSI file belongs to, when it is not found from its location. */
  @JvmField val KEY_MODULE: com.intellij.openapi.util.Key<Module> = com.intellij.openapi.util.Key.create("Module")

  @JvmStatic
  fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    ModuleManager.getInstance(project).modules.firstOrNull { module ->
      val dir = (module as? FolderModule)?.dir ?: return@firstOrNull false
      File(file.path).toPath().startsWith(dir.toPath())
    }
}
