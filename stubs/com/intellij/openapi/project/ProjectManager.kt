// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.ProjectManager: the open projects.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

abstract class ProjectManager {
  abstract val openProjects: Array<Project>

  abstract val defaultProject: Project

  companion object {
    @JvmField val TOPIC: Topic<ProjectManagerListener> = Topic("Project open and close events", ProjectManagerListener::class.java)

    @JvmStatic fun getInstance(): ProjectManager = ApplicationManager.getApplication().getService(ProjectManager::class.java)

    /**
     * Never null here; the platform gives null before the manager is created.
     */
    @JvmStatic fun getInstanceIfCreated(): ProjectManager? = getInstance()
  }
}
