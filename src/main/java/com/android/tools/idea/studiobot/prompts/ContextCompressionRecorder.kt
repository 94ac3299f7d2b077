package com.android.tools.idea.studiobot.prompts

/** Told about each compression of a prompt, e.g. to show the summary in the conversation. */
fun interface ContextCompressionRecorder {
  fun recordCompression(summary: String, originalTokens: Long, compressedTokens: Long)
}
