package com.google.studiobot.agentsdk.tools

import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** The tools of one [ToolSetId]. */
interface ToolSet {
  val id: ToolSetId

  fun getTools(project: Project?): List<Tool<*>>
}

/** Supplies tool sets to agents; registered on [EP_NAME]. */
interface ToolsProvider {
  fun getToolSets(project: Project): List<ToolSet>

  companion object {
    val EP_NAME: ExtensionPointName<ToolsProvider> =
      ExtensionPointName("com.google.studiobot.agentsdk.toolsProvider")
  }
}

/** The first tool set with [id] among [providers]. */
fun getToolSet(providers: List<ToolsProvider>, project: Project, id: ToolSetId): ToolSet? =
  providers.firstNotNullOfOrNull { provider -> provider.getToolSets(project).firstOrNull { it.id == id } }

fun getAllToolSets(providers: List<ToolsProvider>, project: Project): List<ToolSet> =
  providers.flatMap { it.getToolSets(project) }
