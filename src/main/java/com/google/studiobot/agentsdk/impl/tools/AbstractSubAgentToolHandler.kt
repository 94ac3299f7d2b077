package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.SubAgentConversation
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus

/** A tool handler that runs a sub-agent and answers with what it hands off (or its last reply). */
abstract class AbstractSubAgentToolHandler : ToolHandler {
  /**
   * Runs the sub-agent [config] on [query]. While it runs the step shows [payloadProducer]'s payload
   * over the sub-agent's trajectory; once it ends, the same texts and arguments in their saved form.
   */
  protected suspend fun runAgent(
    step: MutableToolCallStep,
    context: ToolContext,
    config: AgentConfiguration,
    query: String,
    payloadProducer: (Trajectory) -> ToolCallPayload<*>,
  ) {
    val conversation = SubAgentConversation(config, context as InvocationContext)
    val live = payloadProducer(conversation.trajectory)
    step.updatePayload(live)
    try {
      conversation.submitUserQuery(query)
    } finally {
      step.updatePayload(ImmutableSubAgentPayload(live.args, live.runningDisplayText, live.completedDisplayText))
    }
    val steps = conversation.trajectory.steps
    val handOff = steps.filterIsInstance<ToolCallStep>().lastOrNull { it.toolName == HandOffTool.NAME }
    step.response =
      handOff?.let { Response.success(it.response.message, ToolExecutionStatus.SUB_AGENT_RESULT) }
        ?: steps.filterIsInstance<ModelResponseStep>().lastOrNull()?.text?.let { Response.success(it, ToolExecutionStatus.SUB_AGENT_RESULT) }
        ?: Response.error("The sub-agent ended without a result", ToolExecutionStatus.SUB_AGENT_ENDED_WITHOUT_RESPONSE)
  }
}
