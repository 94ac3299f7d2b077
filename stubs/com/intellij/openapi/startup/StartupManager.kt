// Stand-in for the IntelliJ Platform's com.intellij.openapi.startup.StartupManager: startup activities run when the
// stand-in IDE opens the project, so later ones run at once.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

class StartupManager(private val project: Project) {
  fun runAfterOpened(runnable: Runnable) = runnable.run()

  fun runWhenProjectIsInitialized(runnable: Runnable) = runnable.run()

  companion object {
    @JvmStatic fun getInstance(project: Project): StartupManager = StartupManager(project)
  }
}
