package com.google.aiplugin.agents

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** The tools that chat agents can call, registered at the extension point `com.google.aiplugin.agents.tool`. */
object ToolsProvider {
  private val EP_NAME = ExtensionPointName.create<Tool<*>>("com.google.aiplugin.agents.tool")

  @JvmStatic
  fun getTools(project: Project?): Set<Tool<*>> = EP_NAME.getExtensions(project).toSet()
}
