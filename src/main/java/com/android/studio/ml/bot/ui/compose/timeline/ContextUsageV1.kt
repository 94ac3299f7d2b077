package com.android.studio.ml.bot.ui.compose.timeline

import java.util.Locale

/**
 * How much of the model's context window ([contextLength] tokens) the chat uses: [usedTokens] as the
 * label's text, the card's detailed text and the bar's fraction.
 */
data class ContextUsageV1(val usedTokens: Long, val contextLength: Long) {
  val usageFraction: Float
    get() = if (contextLength > 0) (usedTokens.toFloat() / contextLength).coerceIn(0f, 1f) else 0f

  val tokenUsageText: String
    get() = "${(usageFraction * 100).toInt()}% context used"

  val detailedUsageText: String
    get() = "${formatTokens(usedTokens, true)} / ${formatTokens(contextLength, true)} tokens"

  companion object {
    /** [count] tokens, shortened to thousands ("96K") or millions ("1M") when [abbreviate]. */
    fun formatTokens(count: Long, abbreviate: Boolean): String =
      when {
        !abbreviate -> "%,d".format(count)
        count >= 1_000_000 -> "${"%.1f".format(Locale.ROOT, count / 1_000_000.0).removeSuffix(".0")}M"
        count >= 1_000 -> "${count / 1_000}K"
        else -> count.toString()
      }
  }
}
