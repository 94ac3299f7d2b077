// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.ProjectManagerListener.
package com.intellij.openapi.project

interface ProjectManagerListener {
  fun projectOpened(project: Project) {}

  fun projectClosing(project: Project) {}

  fun projectClosed(project: Project) {}
}
