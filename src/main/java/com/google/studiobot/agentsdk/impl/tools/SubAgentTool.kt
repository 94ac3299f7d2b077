/*
 * Runs a configured sub-agent as a tool. The handler starts a `SubAgentConversation` with the
 * configuration and the tool's context, and submits the task as the sub-agent's query. It then
 * reads the sub-agent's trajectory. The answer is chosen in order: the last `hand_off` result,
 * then the text of the last model reply, then an error when neither exists.
 */
package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.SubAgentConversation
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlinx.serialization.Serializable

/** Gives a task to the sub-agent [agentConfiguration] and answers with the result it hands off. */
class SubAgentTool(val agentConfiguration: AgentConfiguration) : Tool<SubAgentTool.Args> {
  /**
   * The tool is offered under the configuration's name, so each sub-agent is called as its own
   * tool.
   */
  override val name: String = agentConfiguration.name

  @Serializable
  data class Args(@ToolArgument(description = "The task for the sub-agent, with all the context it needs.") val task: String)

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // The context must be an `InvocationContext`; any other kind makes the cast throw before
        // the sub-agent starts.
        val conversation = SubAgentConversation(agentConfiguration, context as InvocationContext)
        conversation.submitUserQuery(args.task)
        val steps = conversation.trajectory.steps
        // When the sub-agent handed off several times, only the last hand-off counts.
        val handOff = steps.filterIsInstance<ToolCallStep>().lastOrNull { it.toolName == HandOffTool.NAME }
        // For example, with no hand-off and a last model reply of "Done", the answer is a success
        // with "Done". A last reply without text falls through to the error.
        step.response =
          handOff?.let { Response.success(it.response.message, ToolExecutionStatus.SUB_AGENT_RESULT) }
            ?: steps.filterIsInstance<ModelResponseStep>().lastOrNull()?.text?.let {
              Response.success(it, ToolExecutionStatus.SUB_AGENT_RESULT)
            }
            ?: Response.error("The sub-agent ended without a result", ToolExecutionStatus.SUB_AGENT_ENDED_WITHOUT_RESPONSE)
      }
    }

  companion object {
    fun create(agentConfiguration: AgentConfiguration): SubAgentTool = SubAgentTool(agentConfiguration)
  }
}
