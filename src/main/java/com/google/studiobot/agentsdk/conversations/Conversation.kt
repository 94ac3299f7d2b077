package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import kotlinx.coroutines.flow.StateFlow

/**
 * A conversation with the agent. It is either loaded ([ManagedConversation]) or only known by its
 * saved metadata ([HollowConversation]).
 */
sealed interface Conversation {
  val id: String
  val metadata: StateFlow<ConversationMetadata>
  val state: StateFlow<ConversationState>

  /** The conversation's trajectory as it grows. */
  val trajectoryFlow: kotlinx.coroutines.flow.Flow<com.google.studiobot.agentsdk.trajectory.Trajectory?>
    get() = kotlinx.coroutines.flow.flow { state.collect { emit(it.trajectory) } }

  fun addListener(listener: ConversationListener)

  fun removeListener(listener: ConversationListener)

  /** Sets the model and configs the next turns use. */
  suspend fun configureWith(modelApi: ModelApi, runConfig: RunConfig, generationConfig: GenerationConfig)

  /**
   * Answers [text]: runs one agent turn and returns when it ends. While a turn runs, the query is
   * queued and answered within it.
   */
  suspend fun submitUserQuery(
    text: String,
    blobs: List<Blob> = emptyList(),
    payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  )

  /** Drops the steps after the last user query (and that query too, if asked). */
  suspend fun rollback(removeLastUserQuery: Boolean)

  suspend fun clear()

  suspend fun rename(newTitle: String)

  /** Stops the running turn. */
  suspend fun stop()

  /** Stops the running turn (the UI's stop button). */
  suspend fun stopQuery() = stop()

  /**
   * Goes back to just before step [stepId], the last user query, so an edited query can replace
   * it; null keeps every step.
   */
  suspend fun resetToEarlierPoint(stepId: String?) {
    if (stepId != null && state.value.trajectory.steps.lastOrNull { it is UserQueryStep }?.id == stepId) {
      rollback(removeLastUserQuery = true)
    }
  }

  fun resetPlanningMode()

  suspend fun getBlobFactory(): BlobFactory
}

/** A loaded conversation. */
interface ManagedConversation : Conversation {
  val conversationAgentConfiguration: AgentConfiguration
  val conversationTrajectory: DefaultTrajectory

  /** Stops the conversation and, if [save], saves it. */
  suspend fun shutdown(save: Boolean)

  /** The saved metadata and steps (JSON and JSON lines). */
  suspend fun getExportMetadataAndSteps(): Pair<String, String>
}
