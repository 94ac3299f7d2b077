package com.android.studio.ml.npa.import_

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.datamodel.tools.ToolSetId

/** The agent of the project import, and its sub-agents: source analysis and import planning. */
object ImportProjectAgentV2 {
  private val readTools = setOf(ToolSetId.READ_FILE, ToolSetId.FIND_FILES, ToolSetId.GREP)

  /** Migrates the source project into the new Android project: the agent tools and the import's tools. */
  val importAgentConfig: AgentConfiguration =
    AgentConfiguration(
      name = "import_project",
      description = "Migrates an iOS or React Native app into the new Android project.",
      toolSetIds =
        ToolSetId.defaultAgentToolList +
          setOf(ToolSetId.SOURCE_ANALYSIS, ToolSetId.GENERATE_IMPORT_PLAN, ToolSetId.MIGRATE_STRINGS, ToolSetId.CHECK_TODOS_AND_FIXMES, ToolSetId.GENERATE_IMAGE),
    )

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
