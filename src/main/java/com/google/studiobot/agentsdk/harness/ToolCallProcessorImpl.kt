/*
 * Runs the tool calls an agent asks for: it finds the tool by name in a fixed list, builds a
 * handler from the step's raw arguments, may redirect the step to another tool, then runs the
 * handler and records status and response on the step. handleToolCall brackets each call with
 * ToolCallStarted and ToolCallFinished events carrying timings. The finished event is sent even
 * when the call throws, and the exception is rethrown afterwards. handleToolCallAsync adds a new
 * step to the trajectory, launches handleToolCall and can start a timeout monitor fed by the
 * step's status changes. createFrom assembles the tool list from an agent configuration, and
 * callTool runs one given tool outside any real trajectory.
 */
package com.google.studiobot.agentsdk.harness

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.mcp.McpHost
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.resolveTools
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.impl.tools.HandOffTool
import com.google.studiobot.agentsdk.impl.tools.McpToolWrapper
import com.google.studiobot.agentsdk.impl.tools.SubAgentTool
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.tools.RedirectToolHandler
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.agentsdk.tools.getToolSet
import com.google.studiobot.agentsdk.tools.snapshot
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.OriginalCallInfo
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.harness.HarnessException
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tools are looked up with find on the name, so if two tools share a name, the first one in
 * toolList always wins.
 */
class ToolCallProcessorImpl(
  internal val toolList: Collection<Tool<*>>,
  private val eventDispatcher: (ConversationEvent) -> Unit = {},
  private val clock: Clock = Clock.System,
) : ToolCallProcessor {
  companion object {
    /**
     * Tools are added in a fixed order: configured tool sets, then one SubAgentTool per sub-agent,
     * then HandOffTool (only when building for a sub-agent), then MCP tools. Because lookup takes
     * the first match, an earlier entry hides a later one with the same name.
     */
    fun createFrom(
      agentConfiguration: AgentConfiguration,
      isSubAgent: Boolean,
      project: Project,
      toolsProviders: List<ToolsProvider>,
      eventDispatcher: (ConversationEvent) -> Unit = {},
      clock: Clock = Clock.System,
    ): ToolCallProcessorImpl {
      val tools = buildList {
        // Tool set entries that getToolSet cannot resolve (null) are dropped, not treated as
        // errors.
        resolveTools(agentConfiguration)
          .mapNotNull { getToolSet(toolsProviders, project, it) }
          .flatMap { it.getTools(project) }
          .forEach(::add)
        agentConfiguration.subAgents.map { SubAgentTool.create(it) }.forEach(::add)
        if (isSubAgent) {
          add(HandOffTool())
        }
        // MCP tools are added only when both the configuration and the global flag allow it.
        if (agentConfiguration.includeMcpTools && StudioBotFlags.getInstance().isMcpHostEnabled) {
          McpHost.getInstance(project).tools.entries.map { McpToolWrapper(it.value, it.key) }
            .forEach(::add)
        }
      }
      return ToolCallProcessorImpl(tools, eventDispatcher, clock)
    }

    /**
     * Builds a throwaway processor whose list holds only this tool, using the default clock. There
     * is no name lookup, redirection or trajectory finalization. If runHandler rethrows
     * (cancellation or HarnessException), the finished event is skipped.
     */
    suspend fun <T> callTool(
      tool: Tool<T>,
      step: MutableToolCallStep,
      args: T,
      context: ToolContext,
      eventDispatcher: (ConversationEvent) -> Unit = {},
    ) {
      val toolHandler = tool.createHandler(context, args)
      // A single-step trajectory wrapping the step being run.
      val trajectory =
        object : Trajectory {
          override val id: String = step.id
          override val steps: List<Step> = listOf(step)
        }
      val processor = ToolCallProcessorImpl(listOf(tool), eventDispatcher)
      val startTime = processor.clock.now()
      processor.eventDispatcher(
        ConversationEvent.ToolCallStarted(
          trajectoryId = trajectory.id,
          step = step,
          startTime = startTime,
        )
      )
      processor.runHandler(tool.name, trajectory, step, toolHandler)
      val endTime = processor.clock.now()
      processor.eventDispatcher(
        ConversationEvent.ToolCallFinished(
          trajectoryId = trajectory.id,
          step = step,
          totalDurationMs = endTime.toEpochMilliseconds() - startTime.toEpochMilliseconds(),
          timestamp = endTime,
          executionData = context.executionData?.snapshot(),
        )
      )
    }
  }

  override suspend fun handleToolCall(
    trajectory: MutableTrajectory,
    step: MutableToolCallStep,
    context: ToolContext,
  ) {
    // Local copy so the same dispatcher is handed to resolveToolRedirection.
    val eventDispatcher = eventDispatcher
    val startTime = clock.now()
    eventDispatcher(ConversationEvent.ToolCallStarted(trajectory.id, step, startTime = startTime))
    // Replaced by the redirected copy when a redirect happens, so timing, finalization and the
    // event all refer to the step that actually ran.
    var finalStep = step
    // Swapped for the per-tool context when one exists, so the executionData reported in the
    // finished event comes from the context the tool used.
    var ctx = context

    // The exception is held rather than propagated, so the trajectory is always finalized and
    // ToolCallFinished is always sent before rethrowing at the end.
    var thrown: Throwable? = null
    try {
      val tool = toolList.find { it.name == step.toolName }
      // An unknown tool name is not an exception: the step is marked INVALID with a
      // MALFORMATTED_TOOL_CALL response and still finalized.
      if (tool == null) {
        finalStep.status = StepStatus.INVALID
        finalStep.response =
          Response.error(
            "Tool ${step.toolName} not found",
            ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
          )
      } else {
        ctx = (context as? InvocationContextImpl)?.getPerToolContext() ?: context
        // A null handler means argument validation failed and getHandler already wrote the error
        // response, so nothing runs.
        getHandler(tool, ctx, step)?.also {
          finalStep = resolveToolRedirection(it, step, trajectory, eventDispatcher)
          runHandler(tool.name, trajectory, finalStep, it)
        }
      }
    } catch (e: Throwable) {
      thrown = e
    }
    val endTime = clock.now()
    val totalDurationMs = endTime.toEpochMilliseconds() - startTime.toEpochMilliseconds()
    // Read before finalization, from the step that actually ran.
    val blockedDurationMs = finalStep.blockedDurationMs
    // The step returned here, not finalStep, is the one sent in the finished event.
    val finishedStep = trajectory.finalizeToolCallInTrajectory(finalStep)
    eventDispatcher(
      ConversationEvent.ToolCallFinished(
        trajectoryId = trajectory.id,
        step = finishedStep,
        totalDurationMs = totalDurationMs,
        blockedDurationMs = blockedDurationMs,
        timestamp = endTime,
        executionData = ctx.executionData?.snapshot(),
      )
    )

    thrown?.also { throw it }
  }

  override fun handleToolCallAsync(
    scope: CoroutineScope,
    trajectory: MutableTrajectory,
    toolName: String,
    id: String,
    argsMap: Map<String, Any?>,
    context: ToolContext,
  ): Job {
    // Holds when this step last changed status and the status it changed to.
    val stateRef = AtomicReference(clock.now() to StepStatus.INVALID)

    // Stores the time and the new status together so the monitor can tell how long the step has
    // stayed in one status, then tells the trajectory the step changed.
    val statusListener: (StepStatus) -> Unit = { status ->
      stateRef.set(clock.now() to status)

      trajectory.notifyStepChanged()
    }

    val newStep =
      MutableToolCallStepImpl(
        toolName,
        argsMap,
        id = id,
        statusChange = statusListener,
        onStatusChanged = { step, oldStatus, newStatus ->
          eventDispatcher(
            ConversationEvent.ToolCallStatusChanged(
              trajectoryId = trajectory.id,
              step = step,
              oldStatus = oldStatus,
              newStatus = newStatus,
            )
          )
        },
      )
    // The step is added before the job launches, so it is already in the trajectory when
    // handleToolCall finalizes or redirects it.
    trajectory.addStep(newStep)
    val job = scope.launch { handleToolCall(trajectory, newStep, context) }

    // Sub-agent calls are excluded from timeout monitoring, whether they are found as a
    // SubAgentTool in the list or match one of the fixed names.
    val isSubAgentTool =
      toolList.find { it.name == toolName } is SubAgentTool || isSubAgentToolName(toolName)

    if (!isSubAgentTool && StudioBotFlags.getInstance().isToolTimeoutMonitorEnabled) {
      val timeOutMinutes = 5

      val monitorJob = scope.launch {
        monitorToolCall(stateRef, clock, timeOutMinutes, newStep, job)
      }
      // Cancels the monitor once the tool job completes for any reason, so it never outlives the
      // call.
      job.invokeOnCompletion { monitorJob.cancel() }
    }

    return job
  }

  private fun isSubAgentToolName(name: String): Boolean {
    // Plain string comparison, so these names are treated as sub-agent calls even if no tool by
    // that name is in toolList.
    return name == "task" || name == "run_skill"
  }

  private fun resolveToolRedirection(
    toolHandler: ToolHandler,
    step: MutableToolCallStep,
    trajectory: MutableTrajectory,
    eventDispatcher: (ConversationEvent) -> Unit,
  ): MutableToolCallStep {
    // Redirection applies only when the handler is a RedirectToolHandler and the step is the
    // concrete implementation that supports copy. Otherwise the original step is returned
    // unchanged.
    if (toolHandler is RedirectToolHandler && step is MutableToolCallStepImpl) {
      // The copy keeps the original tool name and args in originalCallInfo, while its own name and
      // args become the redirect target's.
      val newStep =
        step.copy(
          toolHandler.redirectToolName,
          null,
          toolHandler.redirectedArgs,
          originalCallInfo = OriginalCallInfo(toolName = step.toolName, args = step.args),
        )

      // Swaps the step in place inside the trajectory, then announces the remap so listeners track
      // the new step.
      trajectory.replaceStep(step, newStep)
      eventDispatcher(ConversationEvent.ToolCallRemapped(trajectory.id, step = newStep))
      return newStep
    }
    return step
  }
  /** Creates a ToolHandler for a tool call while validating arguments. */
  private fun getHandler(
    tool: Tool<*>,
    context: ToolContext,
    step: MutableToolCallStep,
  ): ToolHandler? {
    // A missing rawArgs is a harness error, not a malformed call. handleToolCall rethrows it after
    // sending the finished event.
    val rawArgs =
      step.rawArgs
        ?: throw HarnessException("step ${step.id} does not have rawArgs")

    try {
      return tool.createToolHandler(context, rawArgs)
    } catch (e: CancellationException) {
      // Cancellation is recorded on the step and rethrown, so it is never reported as an invalid
      // argument.
      handleCancellation(step, e)
      throw e
    } catch (e: Throwable) {
      // Any other failure while building the handler becomes an invalid-argument response that
      // includes the exception message.
      step.status = StepStatus.INVALID
      step.response =
        Response.error(
          "Invalid argument for tool ${step.toolName}: ${e.message}",
          ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
        )
      return null
    }
  }

  /**
   * Executes the tool handler and updates the step with the response.
   *
   * Handles success, cancellation, and exception cases.
   */
  private suspend fun runHandler(
    toolName: String,
    trajectory: Trajectory,
    step: MutableToolCallStep,
    toolHandler: ToolHandler,
  ) {
    // RUNNING is set before the handler starts, so status listeners and the timeout monitor see
    // the change.
    step.status = StepStatus.RUNNING
    try {
      toolHandler.run(step, trajectory)
      // A handler that returns without setting a response leaves UNDEFINED_STATUS. The step is
      // marked INVALID and the error escalates as a HarnessException.
      if (step.response.executionStatus == ToolExecutionStatus.UNDEFINED_STATUS) {
        step.status = StepStatus.INVALID
        step.response =
          Response.error(
            "Tool $toolName returned without a response",
            ToolExecutionStatus.UNDEFINED_STATUS,
          )
        throw HarnessException("Tool $toolName returned without a response")
      }
      step.status = StepStatus.DONE
    } catch (e: CancellationException) {
      handleCancellation(step, e)
      throw e
    } catch (e: HarnessException) {
      // Rethrown unchanged so the generic catch below cannot turn a harness error, including the
      // one thrown above, into an ordinary tool error.
      throw e
    } catch (e: Throwable) {
      // Other exceptions are logged and stored as an ERROR_OCCURRED response but not rethrown, so
      // the caller sees a normal completion with an INVALID step.
      Logger.getInstance(ToolCallProcessorImpl::class.java)
        .warn("Error executing tool ${step.toolName}", e)
      step.response =
        Response.error(
          "Tool $toolName threw exception '${e::class.java.name}': ${e.message}",
          ToolExecutionStatus.ERROR_OCCURRED,
        )
      step.status = StepStatus.INVALID
    }
  }
}
