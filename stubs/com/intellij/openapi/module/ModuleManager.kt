// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.ModuleManager: the stand-in project has no
// modules of its own (see ModuleUtilCore).
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

class ModuleManager private constructor(val project: Project) {
  val modules: Array<Module> get() = emptyArray()

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  companion object {
    @JvmStatic fun getInstance(project: Project): ModuleManager = ModuleManager(project)
  }
}
