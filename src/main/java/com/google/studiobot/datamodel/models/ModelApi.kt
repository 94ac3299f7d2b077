package com.google.studiobot.datamodel.models

import kotlinx.coroutines.flow.Flow

/**
 * A model the agent talks to. [streamGenerateContent] emits the reply as [ModelResponse] deltas
 * and ends with one [ModelChatMessage] holding the whole reply (text, thought and tool calls).
 */
interface ModelApi {
  val config: ModelConfig

  fun streamGenerateContent(request: ModelRequest): Flow<ModelResponse>
}
