/*
 * Computes the context usage shown for a conversation: tokens used against the model's input
 * limit, as percent, clamped fraction and text, plus where auto-compression starts.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.compression.ContextCompressionSettings
import com.google.studiobot.agentsdk.conversations.ConversationState
import com.google.studiobot.agentsdk.trajectory.getUsage
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.ContextUsageUiState

/** How much of the model's context window the conversation uses, and where auto-compression starts. */
object ContextUsageUiStateMapper {
  fun map(state: ConversationState?, model: ModelApi?): ContextUsageUiState {
    // Without a model or a limit, the default empty state is returned.
    val limit = model?.config?.inputTokenLimit ?: return ContextUsageUiState()
    // Usage comes from the trajectory steps, counting 0 when there is none.
    val used = state?.trajectory?.steps?.let { getUsage(it)?.totalTokens } ?: 0L
    // A zero or negative limit returns the used count only, avoiding division by zero.
    if (limit <= 0) return ContextUsageUiState(usedTokens = used)
    // If the compression settings cannot be read, no threshold is shown.
    val threshold = runCatching { ContextCompressionSettings.getInstance().getAbsoluteThresholdCount(limit) }.getOrNull()
    val thresholdFraction = threshold?.let { (it.toFloat() / limit).coerceIn(0f, 1f) } ?: 0f
    // Integer percent truncates and is not clamped: 50,000 of 200,000 gives "25%", and 250,000
    // gives "125%" while the fraction stays 1.
    val percent = used * 100 / limit
    return ContextUsageUiState(
      usedTokens = used,
      tokenLimit = limit,
      tokenUsageText = "$percent%",
      usageFraction = (used.toFloat() / limit).coerceIn(0f, 1f),
      compressionThresholdFraction = thresholdFraction,
      shouldShowAutoCompressDescription = threshold != null && threshold in 1 until limit,
      autoCompressDescriptionText = threshold?.let { "Context is compressed automatically at ${it.formatTokens()} tokens." } ?: "",
      detailedUsageText = "${used.formatTokens()} of ${limit.formatTokens()} tokens used ($percent%)",
    )
  }

  /**
   * Truncates to thousands: 1,500 gives "1k", 999 stays "999".
   */
  private fun Long.formatTokens(): String = if (this >= 1000) "${this / 1000}k" else toString()
}
