// Stand-in for the IntelliJ Platform's com.intellij.openapi.startup.ProjectActivity: run once a project is open.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)
}
