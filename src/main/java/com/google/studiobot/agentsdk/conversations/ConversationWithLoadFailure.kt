/*
 * Represents a saved conversation whose files could not be read. It always reports CLOSED, shows a
 * single error log step built from the load message, and ignores every action. Its metadata and
 * state flows are fixed at construction and never change, and listeners are not kept. Export
 * returns the saved metadata with no steps, and shutdown writes nothing.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A saved conversation that could not be loaded: it shows the error and takes no queries. Its
 * files are left as they are.
 */
class ConversationWithLoadFailure
/**
 * Private, so instances come only from create.
 */
private constructor(private val persistedMetadata: PersistedMetadata, val dir: Path, val message: String?) : ManagedConversation {
  // The saved id is kept, so the entry still matches its folder name.
  override val id: String = persistedMetadata.id

  // The agent configuration is rebuilt from the saved data, as for a readable conversation.
  override val conversationAgentConfiguration: AgentConfiguration =
    AgentConfigurations.fromData(persistedMetadata.agentConfiguration)

  // A single step with id "load-error"; a null message reads as "unknown error".
  override val conversationTrajectory: DefaultTrajectory =
    DefaultTrajectory(
      id,
      listOf(UserLogStepImpl("load-error", Severity.ERROR, "This conversation could not be loaded: ${message ?: "unknown error"}")),
    )

  // The status is always CLOSED, whatever the saved metadata held.
  override val metadata: StateFlow<ConversationMetadata> =
    MutableStateFlow(persistedMetadata.toConversationMetadata(ConversationStatus.CLOSED))

  // The state uses the same metadata value and the error trajectory, so both flows agree.
  override val state: StateFlow<ConversationState> =
    MutableStateFlow(ConversationState(ConversationStatus.CLOSED, conversationTrajectory, metadata = metadata.value))

  override fun addListener(listener: ConversationListener) {}

  override fun removeListener(listener: ConversationListener) {}

  // These calls return without effect, where HollowConversation throws for the same calls.
  override suspend fun configureWith(model: ModelApi, runConfig: RunConfig, generationConfig: GenerationConfig) {}

  override suspend fun submitUserQuery(text: String, blobs: List<Blob>, payloads: List<UserQueryStep.UserQueryPayload>) {}

  override suspend fun rollback(removeLastUserQuery: Boolean) {}

  override suspend fun clear() {}

  override suspend fun rename(newTitle: String) {}

  override suspend fun stop() {}

  override fun resetPlanningMode() {}

  // There are no files to write blobs to, so an in-memory factory is returned.
  override suspend fun getBlobFactory(): BlobFactory = BlobFactory.InMemory

  // The save flag is ignored, which leaves the folder's files unchanged.
  override suspend fun shutdown(save: Boolean) {}

  // The steps text is empty, so a bundle built from it has an empty steps array.
  override suspend fun getExportMetadataAndSteps(): Pair<String, String> =
    TopLevelConversation.json.encodeToString(PersistedMetadata.serializer(), persistedMetadata) to ""

  companion object {
    /**
     * The message may be null; it is shown as "unknown error".
     */
    fun create(metadata: PersistedMetadata, dir: Path, message: String?): ConversationWithLoadFailure =
      ConversationWithLoadFailure(metadata, dir, message)
  }
}
