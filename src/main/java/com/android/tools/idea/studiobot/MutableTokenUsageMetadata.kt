package com.android.tools.idea.studiobot

/**
 * Token usage of one model response, filled in as the response streams. The map from
 * [toMetadataMap] is live: it shows the latest counts.
 */
class MutableTokenUsageMetadata {
  var promptTokens: Long = 0L
    private set
  var completionTokens: Long = 0L
    private set
  var totalTokens: Long = 0L
    private set

  fun update(promptTokens: Long, completionTokens: Long, totalTokens: Long) {
    this.promptTokens = promptTokens
    this.completionTokens = completionTokens
    this.totalTokens = totalTokens
  }

  fun toMetadataMap(): Map<String, Any?> =
    object : AbstractMap<String, Any?>() {
      override val entries: Set<Map.Entry<String, Any?>>
        get() = mapOf(toMetadataPair()).entries
    }

  fun toMetadataPair(): Pair<String, Any> = KEY to this

  override fun toString(): String =
    "TokenUsage(prompt=$promptTokens, completion=$completionTokens, total=$totalTokens)"

  companion object {
    const val KEY = "tokenUsage"
  }
}
