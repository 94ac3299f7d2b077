/*
 * Holds the token counts and outcome of one compression and turns them into a one-sentence report
 * for the user.
 */
package com.google.studiobot.agentsdk.compression

import com.google.studiobot.agentsdk.trajectory.CompressionStep

/** The outcome of a compression; [step] is the step to add, if any. */
data class CompressionResult(
  val originalTokens: Long,
  val compressedTokens: Long,
  val summary: String?,
  val limit: Long,
  val reason: String? = null,
  val step: CompressionStep? = null,
) {
  /**
   * The wording depends only on whether a step was produced, not on the counts. For example, a
   * result with no step, 900 tokens and limit 1000 reads as not compressed.
   */
  override fun toString(): String = buildString {
    if (step != null) {
      append("Compressed the conversation from about $originalTokens to about $compressedTokens tokens (limit $limit).")
    } else {
      append("The conversation was not compressed ($originalTokens tokens, limit $limit).")
    }
    // The reason is added after either sentence when it is set.
    reason?.let { append(" Reason: $it") }
  }
}
