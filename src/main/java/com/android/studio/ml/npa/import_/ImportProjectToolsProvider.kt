/*
 * Supplies the import agent's five tool sets, one tool each, keyed by the ToolSetIds that the
 * import agent configuration asks for. Each set builds its tool from a factory lambda, and the
 * project passed in is not used to choose the tools.
 */
package com.android.studio.ml.npa.import_

import com.android.studio.ml.npa.tools.CheckTodosAndFixmesTool
import com.android.studio.ml.npa.tools.GenerateImageTool
import com.android.studio.ml.npa.tools.GenerateImportPlanTool
import com.android.studio.ml.npa.tools.ImportProjectSourceAnalysisTool
import com.android.studio.ml.npa.tools.`import`.ios.MigrateStringsTool
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolSet
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project

/** The tools of the project-import agent; registered on the tools-provider extension point. */
class ImportProjectToolsProvider : ToolsProvider {
  override fun getToolSets(project: Project): List<ToolSet> =
    listOf(
      set(ToolSetId.MIGRATE_STRINGS) { MigrateStringsTool() },
      set(ToolSetId.CHECK_TODOS_AND_FIXMES) { CheckTodosAndFixmesTool() },
      set(ToolSetId.SOURCE_ANALYSIS) { ImportProjectSourceAnalysisTool() },
      set(ToolSetId.GENERATE_IMPORT_PLAN) { GenerateImportPlanTool() },
      set(ToolSetId.GENERATE_IMAGE) { GenerateImageTool() },
    )

  /**
   * Wraps a single tool under id. tool is run on every getTools call, so each call returns a new
   * tool instance.
   */
  private fun set(id: ToolSetId, tool: () -> Tool<*>): ToolSet =
    object : ToolSet {
      // The right-hand id is the parameter of set, not this property.
      override val id = id

      override fun getTools(project: Project?) = listOf(tool())
    }
}
