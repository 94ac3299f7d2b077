/*
 * Defines an agent tool that asks a planner sub-agent to build or revise a structured import plan.
 * The handler opens PlanTools for the project, conversation and root session storage, then
 * composes a markdown query from the trimmed project description and feature specification. When a
 * plan already exists, the query also carries that plan as pretty-printed JSON, the feedback and
 * revision rules. The sub-agent then runs with the planner configuration and reports progress
 * through a live payload.
 */
package com.android.studio.ml.npa.tools

import com.android.studio.ml.npa.import_.ImportProjectAgentV2
import com.google.gson.GsonBuilder
import com.google.studiobot.agentsdk.impl.tools.AbstractSubAgentToolHandler
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@ToolDescription(
  "Creates and saves a structured plan for the given import task using LLM, " +
    "Also picks up next task to be assigned and executed."
)
class GenerateImportPlanTool : Tool<GenerateImportPlanTool.Args> {
  /**
   * The feedback and imageUriList arguments default to empty, so callers may omit them. Feedback
   * only reaches the prompt when a plan already exists.
   */
  @Serializable
  data class Args(
    @ToolArgument("Overall project or feature to be broken down")
    val projectDescription: String,
    @ToolArgument("The feature specification of the project being imported")
    val featureSpecification: String,
    @ToolArgument("Optional feedback to guide the plan generation. Relevant in case of replanning")
    val feedback: String = "",
    @ToolArgument("The list of attachment uri to help create new plan")
    val imageUriList: List<String> = emptyList()
  )

  override val name: String = "generate_import_plan"
  override val serializationId: String = "SubAgentPayload_GenerateImportPlanTool_v1"
  /**
   * Wraps the Args serializer in an immutable payload, while the running step reports through a
   * live payload that holds the same args.
   */
  override fun getPayloadSerializer(): KSerializer<out ToolCallPayload<Args>> =
    ImmutableSubAgentPayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): Handler =
    Handler(context, args)

  class Handler(private val context: ToolContext, private val args: Args) : AbstractSubAgentToolHandler() {

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // The cast to InvocationContext throws ClassCastException if the tool is invoked with any
      // other ToolContext.
      val planTools = PlanTools(
        context.project,
        (context as InvocationContext).conversationId,
        context.rootSessionStorage.root
      )

      // Both inputs are trimmed, so a description of "  App X " becomes "## PROJECT
      // DESCRIPTION:\nApp X".
      val user =
        "## PROJECT DESCRIPTION:\n${args.projectDescription.trim()}" +
          "\n\n## FEATURE SPECIFICATION:\n${args.featureSpecification.trim()}"

      // An existing plan means this is a replanning request.
      val replanningPrompt = if (planTools.isEmpty()) ""
      else {
        // trimMargin drops the blank first and last lines but keeps the lone "|" line, so the
        // appended text starts on a new line after the specification.
        val json = GsonBuilder().setPrettyPrinting().create()
        """
          |
          |Modify the existing plan based on the feedback:
          |
          |### CURRENT PLAN STATE
          |${json.toJson(planTools.currentPlan)}
          |
          |### FEEDBACK
          |${args.feedback.trim()}
          |
          |### REVISION GUIDELINES
          |- Preserve all COMPLETED tasks exactly as-is.
          |- Remove all BLOCKED tasks.
          |- Keep, Remove or Modify IN_PROGRESS and PENDING steps based on the feedback.
          |- Steps after replanning must have either COMPLETED or PENDING status.
          |- Continue step numbering from the highest existing ID.
          |- You are allowed to add a maximum of two new steps.
        """
          .trimMargin()
      }

      // With an empty plan, the query is only the description and specification. The lambda wraps
      // each trajectory it receives in a live payload with the timeline messages.
      runAgent(step, context, config = ImportProjectAgentV2.plannerAgentConfig, query = user + replanningPrompt) {
        LiveSubAgentPayload(args = args, trajectory = it, runningTimelineMessageOverride = "Generating import plan",
          completedTimelineMessageOverride = "Import plan generated.")
      }
    }
  }
}
