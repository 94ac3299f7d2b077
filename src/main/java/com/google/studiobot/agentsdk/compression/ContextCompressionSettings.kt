package com.google.studiobot.agentsdk.compression

import com.intellij.openapi.application.ApplicationManager

/** When and how the conversation history is compressed. */
interface ContextCompressionSettings {
  /** Whether compression runs on its own once the threshold is passed. */
  val automatic: Boolean

  /** Share (in percent) of the tokens that stays uncompressed, newest first. */
  val compressionPreserveThreshold: Int

  /** Replaces the default summary instructions when set. */
  val customInstructions: String?

  /** Whether the summary is put before the history that stays. */
  val summarizePrefix: Boolean

  /** The threshold in percent of the context window [tokenLimit]. */
  fun getThresholdPercentage(tokenLimit: Long): Int

  /** A threshold in tokens set outright; 0 or less when none is set. */
  fun getAbsoluteThresholdCount(tokenLimit: Long): Long

  /** The threshold in tokens given by [getThresholdPercentage]. */
  fun getThresholdByPercentage(tokenLimit: Long): Long = tokenLimit * getThresholdPercentage(tokenLimit) / 100

  companion object {
    fun getInstance(): ContextCompressionSettings =
      ApplicationManager.getApplication().getService(ContextCompressionSettings::class.java)
  }
}
