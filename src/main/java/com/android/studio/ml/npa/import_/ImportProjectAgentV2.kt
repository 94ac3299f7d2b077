package com.android.studio.ml.npa.import_

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.datamodel.tools.ToolSetId

/** The sub-agents of the project import: source analysis and import planning. */
object ImportProjectAgentV2 {
  private val readTools = setOf(ToolSetId.READ_FILE, ToolSetId.FIND_FILES, ToolSetId.GREP)

  /** Writes the plan of the import, as JSON in the file the planning prompt names. */
  val plannerAgentConfig: AgentConfiguration =
    AgentConfiguration(
      name = "import_planner",
      description = "Breaks the import of a project into numbered steps with a status each (PENDING, IN_PROGRESS, COMPLETED, BLOCKED).",
      toolSetIds = readTools + ToolSetId.WRITE_FILE,
    )

  /** Reads the source project of [profile]'s kind and writes the feature specification. */
  fun getSourceAnalysisAgentConfig(profile: MigrationProfile): AgentConfiguration =
    AgentConfiguration(
      name = "import_source_analysis",
      description = "Analyzes a ${profile.displayName} project" + profile.frameworkNames.joinToString(", ", " (", ")").takeIf { profile.frameworkNames.isNotEmpty() }.orEmpty(),
      toolSetIds = readTools + ToolSetId.WRITE_FILE,
    )
}
