package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.harness.ToolCallProcessor
import com.google.studiobot.agentsdk.harness.TrajectoryUpdater
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ToolFunction
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.serialization.json.JsonElement

/** Runs a conversation's turns: how the trajectory is set up and how a query is answered. */
interface ConversationDelegate {
  val state: MutableStateFlow<DelegateState>

  /** Sets up a new trajectory: the system prompt made of [sections], and the tools offered. */
  suspend fun initialize(sections: ImmutableMap<PromptSectionType, String>, toolFunctions: List<ToolFunction>)

  suspend fun executeQuery(
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
  )

  /** Answers the messages queued while the last turn ran. */
  suspend fun executeQueuedMessages(context: InvocationContext, toolCallProcessor: ToolCallProcessor)

  /** Queues a message sent while a turn runs; the caller holds the conversation state mutex. */
  fun queueMessageLocked(text: String, blobs: List<Blob>, payloads: List<UserQueryStep.UserQueryPayload>)

  suspend fun onCancelled()

  fun clearQueuedMessages()

  /** What the delegate may use of its conversation. */
  interface ConversationChannel {
    val agentsMdDynamicDiscoverer: TrajectoryUpdater

    suspend fun <T> holdConversationStateMutex(block: suspend () -> T): T
  }
}

data class DelegateState(
  val steeringMessages: List<UserQueryStep> = emptyList(),
  val isInitialized: Boolean = false,
  val isProcessing: Boolean = false,
  val delegateMetadata: JsonElement? = null,
)

/** Takes the queued messages out of [state]. */
fun getAndClearSteeringMessages(state: MutableStateFlow<DelegateState>): List<UserQueryStep> =
  state.getAndUpdate { it.copy(steeringMessages = emptyList()) }.steeringMessages
