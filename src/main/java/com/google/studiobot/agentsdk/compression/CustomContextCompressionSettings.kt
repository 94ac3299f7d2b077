package com.google.studiobot.agentsdk.compression

/**
 * Compression settings given as values. With no arguments these are the defaults (the
 * application's settings service); `/compress` passes its own.
 */
data class CustomContextCompressionSettings(
  override val summarizePrefix: Boolean = false,
  val thresholdPercentage: Int = 80,
  val absoluteThresholdCount: Long = 0L,
  override val compressionPreserveThreshold: Int = 30,
  override val customInstructions: String? = null,
  override val automatic: Boolean = true,
) : ContextCompressionSettings {
  override fun getThresholdPercentage(tokenLimit: Long): Int = thresholdPercentage

  override fun getAbsoluteThresholdCount(tokenLimit: Long): Long = absoluteThresholdCount
}
