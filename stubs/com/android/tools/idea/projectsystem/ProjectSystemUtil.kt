// Stands in for the Android plug-in's ProjectSystemUtil: the project system of a project (Gradle
// when the project folder has a settings or build script, else the default one) and of a module.
package com.android.tools.idea.projectsystem

import com.android.tools.idea.projectsystem.gradle.GradleProjectSystem
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object ProjectSystemUtil {
  private val systems = ConcurrentHashMap<Project, AndroidProjectSystem>()

  @JvmStatic
  fun getProjectSystem(project: Project): AndroidProjectSystem =
    systems.computeIfAbsent(project) {
      val base = project.basePath?.let(::File)
      val gradle = base != null && listOf("settings.gradle.kts", "settings.gradle", "build.gradle.kts", "build.gradle").any { File(base, it).isFile }
      if (gradle) GradleProjectSystem(project) else DefaultProjectSystem(project)
    }

  @JvmStatic fun getModuleSystem(module: Module): AndroidModuleSystem = getProjectSystem(module.project).getModuleSystem(module)

  @JvmStatic fun getSyncManager(project: Project): ProjectSystemSyncManager = getProjectSystem(project).getSyncManager()
}
