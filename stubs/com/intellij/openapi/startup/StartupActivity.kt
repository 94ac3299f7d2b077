// Stand-in for the IntelliJ Platform's com.intellij.openapi.startup.StartupActivity: run once a project is open.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface StartupActivity {
  fun runActivity(project: Project)

  interface DumbAware : StartupActivity

  interface Background : StartupActivity
}
