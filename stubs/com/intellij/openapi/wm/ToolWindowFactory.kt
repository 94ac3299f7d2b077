// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindowFactory: fills a tool window
// registered in plugin.xml (<toolWindow factoryClass=...>).
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

  fun init(toolWindow: ToolWindow) {}

  fun shouldBeAvailable(project: Project): Boolean = true

  suspend fun isApplicableAsync(project: Project): Boolean = true
}
