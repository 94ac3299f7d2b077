package com.google.studiobot.agentsdk.compression

import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.TextBaseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep

/** Counts the tokens of a text for one model. */
fun interface ModelSpecificTokenEstimator {
  fun estimate(text: String): Long

  companion object {
    /** About four characters a token, which holds for the common models' tokenizers on code and prose. */
    fun create(modelId: String): ModelSpecificTokenEstimator = ModelSpecificTokenEstimator { (it.length + 3L) / 4 }
  }
}

/** Estimates the tokens steps take when sent to the model. */
class TokenEstimator(private val estimator: ModelSpecificTokenEstimator) {
  fun estimateTextTokens(text: String?): Long = if (text.isNullOrEmpty()) 0L else estimator.estimate(text)

  fun estimateMessageTokens(step: Step, includeThoughts: Boolean): Long =
    MESSAGE_OVERHEAD +
      when (step) {
        is ModelResponseStep ->
          estimateTextTokens(step.text) +
            (if (includeThoughts) estimateTextTokens(step.thought) else 0L) +
            step.getToolCalls().sumOf { estimateTextTokens(it.name) + estimateTextTokens(it.args) }
        is ToolCallStep -> estimateTextTokens(step.response.message) + step.args.entries.sumOf { estimateTextTokens(it.key) + estimateTextTokens(it.value) }
        is FunctionStepImpl -> step.toolFunctions.sumOf { estimateTextTokens(it.name) + estimateTextTokens(it.description) + estimateTextTokens(it.inputSchema.toString()) }
        is UserQueryStep -> estimateTextTokens(step.text) + IMAGE_TOKENS * step.blobs.size
        is TextBaseStep -> estimateTextTokens(step.text)
        else -> 0L
      }

  /** The start of [text] that fits in [tokens] tokens. */
  fun truncateText(text: String, tokens: Long): String {
    if (estimateTextTokens(text) <= tokens) return text
    var low = 0
    var high = text.length
    while (low < high) {
      val mid = (low + high + 1) / 2
      if (estimateTextTokens(text.substring(0, mid)) <= tokens) low = mid else high = mid - 1
    }
    return text.substring(0, low)
  }

  private companion object {
    const val MESSAGE_OVERHEAD = 4L
    const val IMAGE_TOKENS = 258L
  }
}
