/*
 * Lets a sub-agent return its result to the agent that started it. The handler only records the
 * result as a success response with the `SUB_AGENT_RESULT` status. `SubAgentTool` and
 * `AbstractSubAgentToolHandler` search the sub-agent's trajectory for the last step with this
 * tool's name and use that step's response message as their own answer.
 */
package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Ends a sub-agent's run and hands its result to the agent that started it. */
@ToolDescription(
  summary = "Hands your final result back to the agent that gave you the task, and ends your work.",
  instructions = "Call this once, when the task is done or cannot be done; put everything the caller needs in the result.",
)
class HandOffTool : Tool<HandOffTool.Args> {
  override val name: String = NAME

  @Serializable
  data class Args(@ToolArgument(description = "The result of the task, complete and self-contained.") val result: String)

  @Serializable data class Payload(override val args: Args) : ToolCallPayload<Args>

  override fun getPayloadSerializer(): KSerializer<*> = Payload.serializer()

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(createPayload(args))
        // The result text is passed through unchanged, so whatever the sub-agent writes here is
        // exactly what its caller receives.
        step.response = Response.success(args.result, ToolExecutionStatus.SUB_AGENT_RESULT)
      }
    }

  companion object {
    /**
     * Sub-agent handlers find the hand-off step by this name, so changing it changes which step
     * they treat as the result.
     */
    const val NAME = "hand_off"

    fun createPayload(args: Args): ToolCallPayload<Args> = Payload(args)
  }
}
