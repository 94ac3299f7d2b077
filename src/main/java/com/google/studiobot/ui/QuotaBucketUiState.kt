package com.google.studiobot.ui

/** One quota bucket as the quota panel shows it: the model it is for, how much is used, when it resets. */
data class QuotaBucketUiState(
  val id: String,
  val modelDisplayName: String,
  val resetInText: String,
  val consumedFraction: Float,
  val consumedPercentText: String,
  val remainingPercentText: String,
) {
  /** The model the bucket is for (its id). */
  val modelId: String get() = id
}
