/*
 * Holds the arguments for one roadmap update: a required step id and new status, plus optional
 * message, file path, task name, structural phases and steps, and a strategy for combining them
 * with the existing roadmap. Each ToolArgument annotation attaches a description to its field.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.designer.compose.preview.agents.roadmap.RoadmapMergeStrategy
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/**
 * Only stepId and status have no default, so kotlinx serialization can decode input that omits
 * every other field, which then gets an empty string, an empty list or MERGE. The nested roadmap
 * types need serializers too.
 */
@Serializable
data class UpdateRoadmapArgs(
  @ToolArgument(description = "The unique identifier of the roadmap step to update.")
  val stepId: String,
  @ToolArgument(description = "The new execution status for the specified step.")
  val status: Roadmap.RoadmapStep.StepStatus,
  @ToolArgument(description = "A concise, meaningful message describing the sub-task currently being executed to keep the user informed in the sidebar.")
  val message: String = "",
  @ToolArgument(description = "The absolute path to any generated report or file associated with this step.")
  val associatedFilePath: String = "",
  @ToolArgument(description = "An optional list of roadmap phases to define or update the structural layout of the roadmap.")
  val roadmapPhases: List<Roadmap.RoadmapPhase> = emptyList(),
  @ToolArgument(description = "An optional list of roadmap steps to define or update the structural layout of the roadmap.")
  val roadmapSteps: List<Roadmap.RoadmapStep> = emptyList(),
  @ToolArgument(description = "The overarching task name of the roadmap.")
  val taskName: String = "",
  @ToolArgument(description = "Strategy used to combine structural updates with the existing roadmap (MERGE, APPEND, or REPLACE).")
  val mergeStrategy: RoadmapMergeStrategy = RoadmapMergeStrategy.MERGE
)
