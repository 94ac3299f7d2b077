/*
 * Runs a nested agent conversation that takes its project, environment, clock and event dispatcher
 * from a parent invocation context, and forwards every event it raises to the parent. Its
 * trajectory hangs off the parent's current trajectory. submitUserQuery brackets one run between
 * started and finished events, and builds a child context and executor for it. A HarnessException
 * is not rethrown: it is turned into an error log step plus a finished hand_off step carrying the
 * error text as the result. Any other throwable goes to the caller.
 */
package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.harness.AgentExecutor
import com.google.studiobot.agentsdk.impl.tools.HandOffTool
import com.google.studiobot.agentsdk.tools.FileInteractionHandlerImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.SubAgentTrajectory
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSnapshotter
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.datamodel.harness.HarnessException
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.project.Project
import java.util.UUID
import kotlin.time.Clock

class SubAgentConversation(
  agentConfiguration: AgentConfiguration,
  private val parentContext: InvocationContext,
  clock: Clock = Clock.System,
) : BaseConversationImpl(
  agentConfiguration,
  null,
  clock = (parentContext as? InvocationContextImpl)?.clock ?: clock,
) {
  override val isSubAgent: Boolean
    get() = true

  override val project: Project
    get() = parentContext.project

  /**
   * The cast throws unless parentContext is an InvocationContextImpl.
   */
  override val agentEnvironment: AgentEnvironment
    get() = (parentContext as InvocationContextImpl).agentEnvironment

  /**
   * Declaration order matters: the discoverer and file handler below read this field during
   * construction.
   */
  override val trajectory: SubAgentTrajectory =
    createTrajectory()

  /**
   * Relies on [trajectory] having been created by [createTrajectory] before this is initialized.
   */
  override val agentsMdDynamicDiscoverer =
    AgentsMdDynamicDiscoverer(
      project,
      agentEnvironment.agentsMdFileProviders,
      trajectory,
    )

  @VisibleForTesting
  internal val fileInteractionHandler: FileInteractionHandlerImpl =
    (FileInteractionHandlerImpl(
      project,
      listOfNotNull(agentsMdDynamicDiscoverer),
      parentContext.scope,
    ))

  private fun createTrajectory(): SubAgentTrajectory {
    val allTools = getAllToolSets(agentEnvironment.toolsProviders, parentContext.project)
    val toolCallPayloadSnapshotter = ToolCallPayloadSnapshotter(allTools)
    // The parent's currentTrajectory must be non-null, or the !! throws during construction.
    return SubAgentTrajectory(
        id = UUID.randomUUID().toString(),
        parent = (parentContext as InvocationContextImpl).currentTrajectory!!,
        toolCallPayloadSnapshotter = toolCallPayloadSnapshotter,
        clock = clock,
      )
      .also { it.eventDispatcher = parentContext.eventDispatcher }
  }

  override fun dispatch(event: ConversationEvent) {
    // Forward sub-agent conversation events to the parent's event dispatcher.
    parentContext.eventDispatcher.invoke(event)
  }

  suspend fun submitUserQuery(text: String) {
    initialize()
    dispatch(
      ConversationEvent.UserQueryStarted(
        trajectory.id,
        parentConversationId = parentContext.trajectoryId,
      )
    )
    // Stays null only on success; it is set for handled HarnessExceptions too, so the finished
    // event still reports them.
    var error: Throwable? = null
    try {
      try {
        val context = parentContext.makeSubAgentContext(
          conversationId = trajectory.id,
          trajectory = trajectory,
          fileInteractionHandler = fileInteractionHandler,
        )
        // Dynamic context gets the current editor file, or an empty list when none is open.
        setupDynamicContext(listOfNotNull(agentEnvironment.getCurrentEditorFile()))
        val executor =
          AgentExecutor(
            trajectory,
            context,
            toolCallProcessor,
            agentsMdDynamicDiscoverer,
          )
        executor.runSubAgent(text)

      } catch (e: HarnessException) {
        error = e
        // Logged first, so the error note comes before the synthetic result step in the
        // trajectory.
        trajectory.addStep(
          UserLogStepImpl(
            stepId = trajectory.newStepId(),
            severity = Severity.ERROR,
            text = "CONVERSATION ENDED DUE TO INTERNAL ERROR: ${e.message}",
          )
        )
        // Construct a pseudo hand_off step carrying the error message as the sub-agent's result.
        val handOffStep = MutableToolCallStepImpl(
          toolName = "hand_off",
          params = mapOf("result" to "INTERNAL ERROR: ${e.message}"),
          stepId = UUID.randomUUID().toString(),
          eventDispatcher = { toolCall, prevStatus, newStatus ->
            dispatch(
              ConversationEvent.ToolCallStatusChanged(
                trajectory.id,
                toolCall,
                prevStatus,
                newStatus,
              )
            )
          },
        ).apply {
          updatePayload(HandOffTool.createPayload(HandOffTool.Args(result = "INTERNAL ERROR: ${e.message}")))
          response = Response.Companion.success(
            "INTERNAL ERROR: ${e.message}",
            ToolExecutionStatus.SUB_AGENT_RESULT,
          )
          // Set as DONE with a SUB_AGENT_RESULT response, so the step reads as a finished
          // sub-agent result whose text is the error.
          status = StepStatus.DONE
        }
        trajectory.addStep(handOffStep)
      } catch (e: Throwable) {
        error = e
        throw e
      }
    } finally {
      // Runs on every path, so each started event is paired with exactly one finished event.
      dispatch(ConversationEvent.UserQueryFinished(trajectory.id, error))
    }

  }
}
