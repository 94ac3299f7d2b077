package com.google.studiobot.datamodel.models

/** A streamed piece of a model reply. Absent parts are null (or empty for tool calls). */
interface ModelResponse {
  val deltaThinking: String?
    get() = null
  val deltaText: String?
    get() = null
  val deltaSignature: String?
    get() = null
  val usage: ModelUsageStats?
    get() = null
  val modelName: String?
    get() = null
  val finishReason: FinishReason
    get() = FinishReason.UNSPECIFIED
  val deltaToolCalls: List<ToolCall>
    get() = emptyList()

  /** The text of this piece (its delta). */
  val textChunk: String?
    get() = deltaText
}

/** A plain delta chunk. */
data class ModelResponseChunk(
  override val deltaText: String? = null,
  override val deltaThinking: String? = null,
  override val deltaSignature: String? = null,
  override val usage: ModelUsageStats? = null,
  override val modelName: String? = null,
  override val finishReason: FinishReason = FinishReason.UNSPECIFIED,
  override val deltaToolCalls: List<ToolCall> = emptyList(),
) : ModelResponse

enum class FinishReason {
  UNSPECIFIED,
  STOP,
  MAX_TOKENS,
  SAFETY,
  OTHER,
}
