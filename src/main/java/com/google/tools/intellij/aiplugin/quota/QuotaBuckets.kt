package com.google.tools.intellij.aiplugin.quota

import com.android.studio.ml.bot.ChatModelManager
import com.google.api.services.cloudcode_pa.v1internal.model.RetrieveUserQuotaResponse
import java.time.Duration
import java.time.Instant

/** The bucket of the chat model in use, else the first one. */
internal fun getCurrentBucket(quota: RetrieveUserQuotaResponse): RetrieveUserQuotaResponse.BucketInfo? {
  val modelId = ChatModelManager.getInstance().currentChatModel.value?.config()?.id
  return quota.buckets?.firstOrNull { it.modelId == modelId } ?: quota.buckets?.firstOrNull()
}

/** The share of the current bucket still left (all of it when the server told nothing). */
internal fun getCurrentRemainingFraction(quota: RetrieveUserQuotaResponse): Float = getCurrentBucket(quota)?.remainingFraction ?: 1f

/** How long until [bucket] resets, as "5h 12m" or "12m" ("" when unknown or past). */
internal fun getResetTimeText(bucket: RetrieveUserQuotaResponse.BucketInfo, now: Instant = Instant.now()): String {
  val reset = bucket.resetTime?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return ""
  val left = Duration.between(now, reset)
  if (left.isNegative || left.isZero) return ""
  val hours = left.toHours()
  val minutes = left.toMinutesPart()
  return if (hours > 0) "${hours}h ${minutes}m" else "${minutes.coerceAtLeast(1)}m"
}
