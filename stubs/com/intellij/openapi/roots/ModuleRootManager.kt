// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.ModuleRootManager: the stand-in host's
// modules have no source roots of their own.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.jps.model.module.JpsModuleSourceRootType

class ModuleRootManager private constructor(val module: Module) {
  fun getSourceRoots(rootType: JpsModuleSourceRootType<*>): List<VirtualFile> = emptyList()

  val sourceRoots: Array<VirtualFile> get() = emptyArray()

  val contentRoots: Array<VirtualFile> get() = emptyArray()

  companion object {
    @JvmStatic fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
  }
}
