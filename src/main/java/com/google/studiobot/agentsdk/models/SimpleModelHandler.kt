/*
 * Sends one question, with an optional system prompt, to a model and returns its whole reply as
 * text.
 */
package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage

/** Asks [model] one question outside any trajectory. */
class SimpleModelHandler(
  private val model: ModelApi,
  private val runConfig: RunConfig,
  private val generationConfig: GenerationConfig,
) {
  /** The model's reply text to [request], or null when it gives none. */
  suspend fun queryModel(request: String, systemPrompt: String?): String? {
    // A null system prompt is sent as an empty string, and the one user message is the only
    // message in the request.
    val modelRequest =
      ModelRequest(systemPrompt ?: "", emptyList(), listOf(UserChatMessage(request)), generationConfig)
    val deltas = StringBuilder()
    var complete: String? = null
    // A full ModelChatMessage chunk replaces any earlier full text, while other chunks add their
    // delta text; if any full message arrives, the last one wins over all deltas.
    model.streamGenerateContent(modelRequest).collect { chunk ->
      if (chunk is ModelChatMessage) complete = chunk.text else chunk.deltaText?.let(deltas::append)
    }
    // An empty reply, whether from a message or from deltas, gives null.
    return (complete ?: deltas.toString()).ifEmpty { null }
  }
}
