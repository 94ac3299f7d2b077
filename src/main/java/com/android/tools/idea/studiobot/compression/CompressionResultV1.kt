package com.android.tools.idea.studiobot.compression

import com.android.tools.idea.studiobot.prompts.Prompt

/**
 * Outcome of [ContextCompressionV1.compressIfNecessary]: the prompt to go on with (the input when
 * nothing was compressed), token counts before and after, and the summary when one was made.
 */
data class CompressionResultV1(
  val prompt: Prompt?,
  val originalTokens: Long,
  val compressedTokens: Long,
  val summary: String? = null,
  val reason: String? = null,
)
