// Stands in for the Android plug-in's GradleProjectSystem: the project system of a Gradle project.
package com.android.tools.idea.projectsystem.gradle

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class GradleProjectSystem(override val project: Project) : AndroidProjectSystem {
  private val syncManager = ProjectSystemSyncManager()

  override fun getModuleSystem(module: Module): GradleModuleSystem = GradleModuleSystem(module)

  override fun getSyncManager(): ProjectSystemSyncManager = syncManager
}
