// Stands in for the Android plug-in's DefaultProjectSystem: the project system of a project that
// no build system claims.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class DefaultProjectSystem(override val project: Project) : AndroidProjectSystem {
  private val syncManager = ProjectSystemSyncManager()

  override fun getModuleSystem(module: Module): AndroidModuleSystem = AndroidModuleSystem(module)

  override fun getSyncManager(): ProjectSystemSyncManager = syncManager
}
