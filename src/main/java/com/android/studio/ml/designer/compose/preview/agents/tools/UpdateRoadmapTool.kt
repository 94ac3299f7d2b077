/*
 * The update_roadmap tool. Its handler loads the session's roadmap, or starts one named after the
 * task, and merges in any phases and steps from the arguments. It then sets the named step's
 * status, duration, message and artifact path, and saves the result through the project's roadmap
 * repository. The session id is the invocation's conversation id, or the trajectory id when the
 * context is not an InvocationContext. An unknown step id or a failed save ends the call with an
 * error response. merge lives on the companion and reads nothing but its arguments.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.designer.compose.preview.agents.roadmap.RoadmapMergeStrategy
import com.android.studio.ml.designer.compose.preview.agents.roadmap.data.RoadmapRepositoryImpl
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus

/** Updates the session's roadmap (`.agents/<session>/roadmaps/roadmap.json`): its structure, then one step's status. */
@ToolDescription(
  summary = "Updates the task roadmap shown to the user: defines its phases and steps, and sets the status of a step.",
  description =
    "Call it when you plan the work (with roadmapPhases and roadmapSteps) and each time a step starts, finishes, fails or waits for the user.",
)
@ToolResult(description = "The step's new status and how many steps are finished.")
class UpdateRoadmapTool : Tool<UpdateRoadmapArgs> {
  override val name = "update_roadmap"

  override val serializationId = "SimplePayload_UpdateRoadmapTool_v1"

  override fun getPayloadSerializer() = SimplePayload.serializer(UpdateRoadmapArgs.serializer())

  override fun createHandler(context: ToolContext, args: UpdateRoadmapArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(SimplePayload(args, null, "Updating the roadmap: ${args.stepId}", "Updated the roadmap: ${args.stepId}"))
        // This id keys the repository, so each conversation keeps its own roadmap.
        val id = (context as? InvocationContext)?.conversationId ?: trajectory.id
        val repository = context.project.getService(RoadmapRepositoryImpl::class.java)
        val now = System.currentTimeMillis()
        // Merging comes before the step lookup, so a single call can both define a step in
        // roadmapSteps and set its status.
        val roadmap = merge(repository.getRoadmap(id) ?: Roadmap(id, args.taskName), args)
        val current = roadmap.steps[args.stepId]
        // A step found neither in the stored roadmap nor in this call's roadmapSteps ends the call
        // here. Nothing is saved, not even the merged phases and steps.
        if (current == null) {
          step.response = Response.error("No step ${args.stepId} in the roadmap; define it with roadmapSteps first.", ToolExecutionStatus.ERROR_OCCURRED)
          return
        }
        // A blank message or file path keeps the step's previous one, so a status-only call does
        // not wipe them.
        val updated =
          current.copy(
            status = args.status,
            stepDuration = current.stepDuration.updateDuration(args.status, now),
            message = args.message.ifBlank { current.message },
            artifactPath = args.associatedFilePath.ifBlank { current.artifactPath },
          )
        // Adding the pair replaces the map entry that has the same id, leaving every other step as
        // it was.
        val saved = roadmap.copy(steps = roadmap.steps + (updated.id to updated))
        if (!repository.updateRoadmap(saved)) {
          step.response = Response.error("The roadmap could not be saved.", ToolExecutionStatus.ERROR_OCCURRED)
          return
        }
        // For example, three steps with two of them completed, failed or skipped produce "2 of 3
        // steps finished".
        val finished = saved.steps.values.count { it.isFinished() }
        step.response = Response.success("Step ${updated.id} is ${updated.status}; $finished of ${saved.steps.size} steps finished.")
      }
    }

  companion object {
    /** [roadmap] with the task name, phases and steps of [args] combined by its merge strategy. */
    fun merge(roadmap: Roadmap, args: UpdateRoadmapArgs): Roadmap {
      // A blank task name keeps the roadmap's existing name.
      val named = if (args.taskName.isBlank()) roadmap else roadmap.copy(name = args.taskName)
      // With no phases and no steps, the strategy is never consulted, so a status-only call
      // carrying REPLACE does not empty the roadmap.
      if (args.roadmapPhases.isEmpty() && args.roadmapSteps.isEmpty()) return named
      val newSteps = args.roadmapSteps.associateBy { it.id }
      return when (args.mergeStrategy) {
        // REPLACE drops every existing step along with its status and times, keeping only what
        // this call supplies.
        RoadmapMergeStrategy.REPLACE -> named.copy(phases = args.roadmapPhases, steps = newSteps)
        RoadmapMergeStrategy.APPEND ->
          named.copy(phases = named.phases + args.roadmapPhases, steps = named.steps + newSteps.filterKeys { it !in named.steps })
        RoadmapMergeStrategy.MERGE -> {
          val phases = named.phases.toMutableList()
          for (phase in args.roadmapPhases) {
            // For example, an existing phase "Build" with steps [a, b] and an update of "Build"
            // with [b, c] gives [a, b, c], while a phase with a new name goes at the end.
            val index = phases.indexOfFirst { it.name == phase.name }
            if (index < 0) phases += phase
            else phases[index] = phases[index].copy(stepIds = (phases[index].stepIds + phase.stepIds).distinct())
          }
          val steps = named.steps.toMutableMap()
          for ((stepId, newStep) in newSteps) {
            // A step that is there keeps its status and times; the update gives its name.
            steps[stepId] = steps[stepId]?.copy(name = newStep.name) ?: newStep
          }
          named.copy(phases = phases, steps = steps)
        }
      }
    }
  }
}
