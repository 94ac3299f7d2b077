package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.planning.Planner
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi

/** The context of an agent run: the model, its configs, storage, events and user requests. */
interface InvocationContext : ToolContext {
  val conversationId: String
  val trajectoryId: String
  val isSubAgent: Boolean
  val planner: Planner
  val model: ModelApi
  val runConfig: RunConfig
  val generationConfig: GenerationConfig
  val rootSessionStorage: SessionStorage
  val eventDispatcher: (ConversationEvent) -> Unit
  override val blobFactory: BlobFactory
  val fileInteractionHandler: FileInteractionHandler
  override val executionData: MutableToolExecutionDataHolder

  fun stopAgent()

  fun isAgentStopped(): Boolean

  /** The context of a sub-agent run with trajectory [conversationId]. */
  fun makeSubAgentContext(
    conversationId: String,
    trajectory: Trajectory,
    fileInteractionHandler: FileInteractionHandler,
  ): InvocationContext

  /** Asks the model once, outside the trajectory; null when it gives no text. */
  suspend fun queryModel(request: String, systemPrompt: String? = null, enableWebSearch: Boolean = false): String?

  /** Shows [request] to the user for the call [step] and waits for the answer. */
  override suspend fun <ResultT> requestUserInput(step: MutableToolCallStep, request: UserRequest<ResultT>): ResultT
}
