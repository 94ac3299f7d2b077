package com.android.studio.ml.ablue

import com.google.studiobot.agentsdk.tools.ToolSet
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project

/** Offers run_journey as the RUN_JOURNEY tool set; registered on the tools-provider extension point. */
class JourneyToolsProvider : ToolsProvider {
  override fun getToolSets(project: Project): List<ToolSet> =
    listOf(
      object : ToolSet {
        override val id = ToolSetId.RUN_JOURNEY

        override fun getTools(project: Project?) = listOf(RunJourneyTool())
      }
    )
}
