/*
 * Runs one agent turn on a trajectory: a user query is added as a step, then each iteration may
 * compress the context, streams one model reply into a response step, runs each tool call of that
 * reply in order, and adds any steps from the optional updater. The loop ends when a reply has no
 * tool calls or calls the hand-off tool, or when the context reports the agent stopped. Passing
 * the iteration limit throws HarnessException. Each stage is reported through the context's event
 * dispatcher.
 */
package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.compression.ContextCompression
import com.google.studiobot.agentsdk.compression.ContextCompressionSettings
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.impl.tools.HandOffTool
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.harness.HarnessException
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ToolCall
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The agent loop: sends the trajectory to the model, records the reply as a step, runs the tool
 * calls it asks for, and repeats until the model answers without tool calls (or a sub-agent hands
 * off, or the run is stopped or reaches its iteration limit).
 */
class AgentExecutor(
  private val trajectory: TrajectoryImpl,
  private val context: InvocationContext,
  private val processor: ToolCallProcessor,
  private val trajectoryUpdater: TrajectoryUpdater? = null,
) {
  suspend fun submitUserQuery(
    text: String,
    blobs: List<Blob> = emptyList(),
    payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  ) {
    // The query step is added before the loop starts, so the first model request already includes
    // it.
    trajectory.addStep(UserQueryStepImpl(trajectory.newStepId(), text, blobs, payloads))
    run()
  }

  /** Runs a sub-agent on [text] until it hands off its result. */
  suspend fun runSubAgent(text: String) {
    // Takes the same path as a user query; the run ends at the hand-off tool call or when no tool
    // calls remain.
    submitUserQuery(text)
  }

  suspend fun run() {
    var iterations = 0
    // A stop is checked before every iteration, and a stopped agent leaves the loop without an
    // error.
    while (!context.isAgentStopped()) {
      // The counter is compared before it grows. With maxIterations 3, passes 0 to 2 run and the
      // fourth throws; with 0, it throws before any model call.
      if (iterations++ >= context.runConfig.maxIterations) {
        throw HarnessException("The agent stopped after ${context.runConfig.maxIterations} iterations")
      }
      compressIfNeeded()
      val response = queryModel()
      val toolCalls = response.getToolCalls()
      for (call in toolCalls) {
        // A stop between calls leaves the rest of this reply's tool calls unrun.
        if (context.isAgentStopped()) break
        runToolCall(call)
      }
      // The updater runs after the tool calls in every iteration, including the last, and its
      // steps take fresh ids from the trajectory.
      trajectoryUpdater?.let { updater ->
        trajectory.addSteps(updater.getPostIterationSteps(trajectory::newStepId))
        context.eventDispatcher(ConversationEvent.TrajectoryUpdaterFinished(trajectory.id))
      }
      // Decided on this reply's tool calls; a hand-off ends the loop only after its call has run.
      if (toolCalls.isEmpty() || toolCalls.any { it.name == HandOffTool.NAME }) break
    }
  }

  private suspend fun compressIfNeeded() {
    val settings = ContextCompressionSettings.getInstance()
    // Without automatic compression, the trajectory is sent as it is.
    if (!settings.automatic) return
    val result =
      ContextCompression(settings, trajectory::newStepId)
        .getCompressionSummary(context.project, trajectory, context.model)
    // A summary step is added only when compression returns one.
    result?.step?.let { trajectory.addStep(it) }
  }

  private suspend fun queryModel(): ModelResponseStepImpl {
    // Converts the whole trajectory, including any compression step just added.
    val request = TrajectoryConverter.convert(trajectory, context.generationConfig)
    context.eventDispatcher(ConversationEvent.ModelRequestStarted(trajectory.id, request))
    var step =
      ModelResponseStepImpl(
        id = trajectory.newStepId(),
        thought = null,
        text = null,
        image = null,
        thoughtSignature = null,
        usage = null,
        modelName = context.model.config.displayName,
        toolCalls = emptyList(),
        status = StepStatus.RUNNING,
      )
    // Added as RUNNING before streaming starts, so the reply shows while it fills.
    trajectory.addStep(step)
    try {
      context.model.streamGenerateContent(request).collect { chunk ->
        val previous = step
        step =
          if (chunk is ModelChatMessage) {
            // The complete message closes the stream; it fills in what the deltas did not bring.
            step.copy(
              text = step.text ?: chunk.text.ifEmpty { null },
              thought = step.thought ?: chunk.thought,
              thoughtSignature = step.thoughtSignature ?: chunk.thoughtSignature,
              toolCalls = step.getToolCalls().ifEmpty { chunk.toolCalls },
            )
          } else {
            // A delta adds to what the step already holds.
            step.addDelta(chunk)
          }
        trajectory.replaceStep(previous, step)
        context.eventDispatcher(ConversationEvent.ModelResponseReceived(trajectory.id, chunk))
      }
    } catch (e: CancellationException) {
      // On cancellation the step is marked INVALID and the exception is rethrown as it is, with no
      // failure event.
      finishStep(step, StepStatus.INVALID)
      throw e
    } catch (e: Exception) {
      // Any other error marks the step INVALID, reports the failure, and is rethrown wrapped in
      // HarnessException with the cause kept.
      finishStep(step, StepStatus.INVALID)
      context.eventDispatcher(ConversationEvent.ModelRequestFailed(trajectory.id, e))
      throw HarnessException("The model request failed: ${e.message}", e)
    }
    // Only a stream that completes yields a DONE step, which is returned for its tool calls.
    val done = finishStep(step, StepStatus.DONE)
    context.eventDispatcher(ConversationEvent.ModelInteractionFinished(trajectory.id, context.conversationId, done))
    return done
  }

  private fun finishStep(step: ModelResponseStepImpl, status: StepStatus): ModelResponseStepImpl {
    // Tool calls with an empty id get a random UUID, and ids already set are kept; this runs for
    // INVALID steps too.
    val toolCalls = step.getToolCalls().map { if (it.id.isEmpty()) it.copy(id = UUID.randomUUID().toString()) else it }
    val finished = step.copy(status = status, toolCalls = toolCalls)
    // The finished copy takes the place of the streaming step in the trajectory.
    trajectory.replaceStep(step, finished)
    return finished
  }

  private suspend fun runToolCall(call: ToolCall) {
    val args: Map<String, Any?> =
      runCatching { Json.parseToJsonElement(call.args.ifBlank { "{}" }) as JsonObject }
        .getOrElse {
          // Arguments that are no JSON object are answered as a malformed call, and the tool does not run.
          val step = MutableToolCallStepImpl(call.name, emptyMap(), id = call.id)
          // The step is added first and then updated to INVALID with a malformed-call error before
          // being finalized.
          trajectory.addStep(step)
          step.status = StepStatus.INVALID
          step.response = Response.error("Invalid arguments for tool ${call.name}: ${it.message}", ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
          trajectory.finalizeToolCallInTrajectory(step)
          return
        }
    coroutineScope {
      // coroutineScope and join wait for the processor's job, so tool calls run one at a time in
      // reply order.
      processor.handleToolCallAsync(this, trajectory, call.name, call.id, args, context).join()
    }
  }
}
