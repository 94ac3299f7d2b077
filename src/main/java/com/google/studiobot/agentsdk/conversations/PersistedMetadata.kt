package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfigurationData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Persisted metadata of a conversation, serialized under the name "ConversationMetadata".
 * delegateMetadata holds an optional JSON tree owned by the agent delegate.
 */
@Serializable
@SerialName("ConversationMetadata")
data class PersistedMetadata(
  val version: Int = 2,
  val id: String,
  val agentConfiguration: AgentConfigurationData,
  val title: String? = null,
  val trajectoryNextId: Int = 0,
  val creationTime: Long = 0L,
  val lastUserQueryTime: Long = 0L,
  val lastModificationTime: Long = 0L,
  val modelId: PersistedModelId? = null,
  val visitedFiles: Set<String> = emptySet(),
  val hasCustomTitle: Boolean = false,
  val delegateMetadata: JsonElement? = null
)
