/*
 * Manages one conversation's turns on a shared mutable trajectory, which it uses both as the step
 * store and as the source of new step ids. `initialize` writes the system prompt and tool
 * definitions. `executeQuery` adds a current-time context step and then submits a user query to a
 * fresh `AgentExecutor`. Messages queued while a turn runs are kept in `state`. They are drained
 * under the channel's conversation-state mutex, either after each executor iteration through the
 * steer updater or up front by `executeQueuedMessages`.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.harness.AgentExecutor
import com.google.studiobot.agentsdk.harness.CompositeTrajectoryUpdater
import com.google.studiobot.agentsdk.harness.ToolCallProcessor
import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.harness.TrajectoryUpdater
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.buildPrompt
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.trajectory.BasicContextStepImpl
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.SystemStepImpl
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ToolFunction
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlin.collections.listOfNotNull
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The default [ConversationDelegate] implementation responsible for the core lifecycle of
 * conversational turns, prompt building, and executing the underlying [AgentExecutor] loop.
 */
class CoreConversationDelegate(
  private val trajectory: MutableTrajectory,
  private val agentConfiguration: AgentConfiguration,
  private val conversationChannel: ConversationDelegate.ConversationChannel,
  initialState: ConversationState? = null,
) : ConversationDelegate {

  /**
   * A trajectory that already holds a system step counts as initialized, so a restored
   * conversation is not prompted a second time.
   */
  override val state: MutableStateFlow<DelegateState> =
    MutableStateFlow(
      DelegateState(steeringMessages = initialState?.steerMessages ?: emptyList<UserQueryStep>(),
        isInitialized = trajectory.steps.any { it is SystemStep },
      )
    )

  /**
   * The system step is appended before the function step, so the tool definitions always follow
   * the prompt. With no tools, only the system step is added.
   */
  override suspend fun initialize(
    sections: ImmutableMap<PromptSectionType, String>,
    toolFunctions: List<ToolFunction>,
  ) {
    val systemPrompt = buildPrompt(sections)
    trajectory.addStep(SystemStepImpl(trajectory.newStepId(), systemPrompt))

    if (toolFunctions.isNotEmpty()) {
      trajectory.addStep(FunctionStepImpl(trajectory.newStepId(), toolFunctions))
    }

    // The flag is raised only after both steps are in the trajectory.
    state.update { it.copy(isInitialized = true) }
  }

  @OptIn(ExperimentalTime::class)
  override suspend fun executeQuery(
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
  ) {
    // The caller must pass the concrete implementations; any other type makes these casts throw
    // `ClassCastException`.
    val contextImpl = context as InvocationContextImpl
    val toolCallProcessorImpl = toolCallProcessor as ToolCallProcessorImpl
    val agentsMdUpdater =
      conversationChannel.agentsMdDynamicDiscoverer as AgentsMdDynamicDiscoverer
    // Steering messages come first in the list, so queued user input is appended before steps from
    // the agents-md discoverer after each iteration.
    val steerUpdater = createSteerMessageUpdater()
    val compositeUpdater =
      CompositeTrajectoryUpdater(
        listOfNotNull(steerUpdater, agentsMdUpdater)
      )

    val executor =
      AgentExecutor(
        trajectory as TrajectoryImpl,
        context,
        toolCallProcessorImpl,
        trajectoryUpdater = compositeUpdater,
      )

    // The time step is added before the query, so it comes before the user's message in the
    // trajectory.
    insertCurrentTime(contextImpl.clock)
    executor.submitUserQuery(text, blobs, payloads)
  }

  override suspend fun executeQueuedMessages(
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
  ) {
    // The queue is read and cleared as one unit under the mutex. Each message therefore lands in
    // this batch or stays for a later one, and none is taken twice.
    val messagesToProcess =
      conversationChannel.holdConversationStateMutex { getAndClearSteeringMessages(state) }

    // An empty queue adds nothing, and the executor then runs on the existing trajectory.
    trajectory.addSteps(messagesToProcess)

    val toolCallProcessorImpl = toolCallProcessor as ToolCallProcessorImpl
    val agentsMdUpdater =
      conversationChannel.agentsMdDynamicDiscoverer as AgentsMdDynamicDiscoverer
    val steerUpdater = createSteerMessageUpdater()
    val compositeUpdater =
      CompositeTrajectoryUpdater(
        listOfNotNull(steerUpdater, agentsMdUpdater)
      )

    val executor =
      AgentExecutor(
        trajectory as TrajectoryImpl,
        context,
        toolCallProcessorImpl,
        trajectoryUpdater = compositeUpdater,
      )

    // No new query is submitted here; the drained messages serve as the latest user input.
    executor.run()
  }

  override fun queueMessageLocked(
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
  ) {
    // The id is reserved when the message is queued, even though the step joins the trajectory
    // only when drained.
    val msg =
      UserQueryStepImpl(
        id = trajectory.newStepId(),
        text = text,
        blobs = blobs,
        payloads = payloads,
      )
    // Messages keep arrival order, and duplicates are kept.
    state.update {
      it.copy(steeringMessages = it.steeringMessages + msg)
    }
  }

  override suspend fun onCancelled() {
    // No-op.
  }

  override fun clearQueuedMessages() {
    state.update { it.copy(steeringMessages = emptyList()) }
  }

  private fun createSteerMessageUpdater(): TrajectoryUpdater {
    return object : TrajectoryUpdater {
      override suspend fun getPostIterationSteps(
        idGenerator: () -> String
      ): List<Step> {
        return conversationChannel.holdConversationStateMutex {
          // An empty queue returns an empty list without clearing, so no new steps follow that
          // iteration.
          if (state.value.steeringMessages.isEmpty()) {
            emptyList()
          } else {
            getAndClearSteeringMessages(state)
          }
        }
      }
    }
  }

  @OptIn(ExperimentalTime::class)
  private fun insertCurrentTime(clock: Clock) {
    val now = clock.now()
    // The kotlin instant is rebuilt as a `java.time.Instant` with nanosecond precision. It is
    // shown in the JVM default zone, so the text carries that zone's offset, such as +02:00.
    val instant =
      java.time.Instant.ofEpochSecond(now.epochSeconds, now.nanosecondsOfSecond.toLong())
    val offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.systemDefault())
    val formattedDateTime = offsetDateTime.toString()
    trajectory.addStep(
      BasicContextStepImpl(
        id = trajectory.newStepId(),
        text = "The current time in ISO 8601 format: $formattedDateTime",
      )
    )
  }
}
