/*
 * Holds one model response as an immutable, serializable trajectory step and builds it up from
 * streamed ModelResponse deltas. Each addDelta call returns a new copy, so callers must keep the
 * returned instance. Text fields are appended, while the signature, usage and model name are
 * replaced only when the delta carries them.
 */
package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobSerializer
import com.google.studiobot.datamodel.models.FinishReason
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ToolCall
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the name ModelResponseStep, and the image needs BlobSerializer. toolCalls stays
 * private, so readers go through getToolCalls.
 */
@Serializable
@SerialName("ModelResponseStep")
internal data class ModelResponseStepImpl(
  override val id: String,
  override val thought: String? = null,
  override val text: String? = null,
  @Serializable(with = BlobSerializer::class)
  override val image: Blob? = null,
  override val thoughtSignature: String? = null,
  override val usage: ModelUsageStats? = null,
  override val modelName: String? = null,
  override val finishReason: FinishReason = FinishReason.UNSPECIFIED,
  private val toolCalls: List<ToolCall> = emptyList(),
  override val status: StepStatus,
  override val processedText: String? = null,
) : PersistableStep, ModelResponseStep {

  override val type: StepType
    get() = StepType.MODEL_RESPONSE

  /**
   * Whether the step is final comes from status alone, whatever the content or finishReason.
   */
  override fun isFinalState(): Boolean = status.isFinalState()

  override val isSentToModel: Boolean
    get() = true

  override fun getToolCalls(): List<ToolCall> = toolCalls

  override val isShownInTimeline: Boolean
    get() = super<PersistableStep>.isShownInTimeline

  internal fun addDelta(modelResponse: ModelResponse): ModelResponseStepImpl {
    // thought and text stay null only when both the current value and the delta are null.
    // Otherwise a null side counts as empty, so null plus "Hi" gives "Hi", and "Hi" plus " there"
    // gives "Hi there". finishReason is always overwritten by the delta's value. Delta tool calls
    // are folded in order into the list through mergedWith.
    return copy(
      thought =
        if (thought == null && modelResponse.deltaThinking == null) null
        else (thought ?: "") + (modelResponse.deltaThinking ?: ""),
      text =
        if (text == null && modelResponse.deltaText == null) null
        else (text ?: "") + (modelResponse.deltaText ?: ""),
      thoughtSignature = modelResponse.deltaSignature ?: thoughtSignature,
      usage = modelResponse.usage ?: usage,
      modelName = modelResponse.modelName ?: modelName,
      finishReason = modelResponse.finishReason,
      toolCalls =
        this.toolCalls.let { result ->
          modelResponse.deltaToolCalls.fold(result) { currentResult, newToolCall ->
            currentResult.mergedWith(newToolCall)
          }
        },
    )
  }

  /**
   * Prints only part of the state, and reports usage as its total token count, or null when no
   * usage has arrived yet.
   */
  override fun toString(): String =
    "ModelResponseStepImpl(" +
      "thoughtSignature=$thoughtSignature, " +
      "thought=$thought, " +
      "text=$text, " +
      "toolCalls=$toolCalls, " +
      "tokenCount=${usage?.totalTokens})"
}
