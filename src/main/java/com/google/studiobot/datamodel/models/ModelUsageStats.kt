/*
 * Token counts for one model call, serializable, each zero unless given.
 */
package com.google.studiobot.datamodel.models

import kotlinx.serialization.Serializable

@Serializable
data class ModelUsageStats(
  val inputTokens: Long = 0,
  val outputTokens: Long = 0,
  val thinkingOutputTokens: Long = 0,
  val totalTokens: Long = 0,
  val cacheReadTokens: Long = 0,
)
