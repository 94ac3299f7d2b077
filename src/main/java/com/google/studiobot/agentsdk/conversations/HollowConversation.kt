/*
 * Represents a saved conversation by its metadata alone. It reports READY with an empty
 * trajectory, and load builds the full conversation from its folder through
 * TopLevelConversation.load. Actions that need the loaded conversation throw
 * IllegalStateException, while listener calls, stop and resetPlanningMode do nothing. The file
 * also maps saved metadata to the metadata a conversation shows.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A saved conversation known only by its metadata, until [load]ed from [dir]. */
class HollowConversation(
  val persistedMetadata: PersistedMetadata,
  val dir: Path,
  val agentConfiguration: AgentConfiguration,
) : Conversation {
  /**
   * The id comes from the saved metadata, not from the folder name.
   */
  override val id: String = persistedMetadata.id

  /**
   * The status is always READY, since nothing runs before load.
   */
  override val metadata: StateFlow<ConversationMetadata> = MutableStateFlow(persistedMetadata.toConversationMetadata(ConversationStatus.READY))

  /**
   * The state uses the same metadata value and the default trajectory, which has an empty id.
   */
  override val state: StateFlow<ConversationState> =
    MutableStateFlow(ConversationState(ConversationStatus.READY, metadata = metadata.value))

  /**
   * Returns a new object and leaves this one unchanged, so the caller must use the result from
   * then on.
   */
  suspend fun load(project: Project, environment: AgentEnvironment, scope: CoroutineScope, clock: Clock): Conversation =
    TopLevelConversation.load(dir, persistedMetadata, agentConfiguration, project, environment, scope, clock)

  /**
   * Return type Nothing lets each overriding method below use it as its whole body.
   */
  private fun notLoaded(): Nothing = throw IllegalStateException("Conversation $id is not loaded")

  override fun addListener(listener: ConversationListener) {}

  override fun removeListener(listener: ConversationListener) {}

  /**
   * Queries, configuration and edits throw until the conversation has been loaded.
   */
  override suspend fun configureWith(model: ModelApi, runConfig: RunConfig, generationConfig: GenerationConfig) = notLoaded()

  override suspend fun submitUserQuery(text: String, blobs: List<Blob>, payloads: List<UserQueryStep.UserQueryPayload>) = notLoaded()

  override suspend fun rollback(removeLastUserQuery: Boolean) = notLoaded()

  override suspend fun clear() = notLoaded()

  override suspend fun rename(newTitle: String) = notLoaded()

  /** Nothing runs in a conversation that is not loaded. */
  override suspend fun stop() {}

  override fun resetPlanningMode() {}

  /**
   * There are no loaded files yet, so an in-memory factory is returned.
   */
  override suspend fun getBlobFactory(): BlobFactory = BlobFactory.InMemory
}

/**
 * Copies fields one to one. The three saved times become the timestamps in the order creation,
 * last user query, last modification, and a missing model id stays null.
 */
internal fun PersistedMetadata.toConversationMetadata(status: ConversationStatus): ConversationMetadata =
  ConversationMetadata(
    id = id,
    title = title,
    status = status,
    hasCustomTitle = hasCustomTitle,
    timestamps = ConversationTimestamps(creationTime, lastUserQueryTime, lastModificationTime),
    modelId = modelId?.toModelId(),
  )
