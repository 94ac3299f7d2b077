package com.google.studiobot.datamodel.models

import com.google.studiobot.datamodel.data.Blob

/** One turn of a model conversation. */
sealed interface ChatMessage {
  val text: String
}

data class UserChatMessage(override val text: String, val images: List<Blob> = emptyList()) :
  ChatMessage

/**
 * A complete model turn. It is also the last element of [ModelApi.streamGenerateContent], after
 * the deltas; as a [ModelResponse] it carries no deltas of its own.
 */
data class ModelChatMessage(
  override val text: String,
  val toolCalls: List<ToolCall> = emptyList(),
  val thought: String? = null,
  val thoughtSignature: String? = null,
) : ChatMessage, ModelResponse

/** The results of the tool calls of the previous model turn. */
data class ToolResultChatMessage(val toolResponses: List<ToolResponse>) : ChatMessage {
  override val text: String
    get() = ""
}

data class ToolResponse(val toolCallId: String, val name: String, val response: String)
