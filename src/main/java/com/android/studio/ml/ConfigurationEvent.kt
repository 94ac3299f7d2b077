package com.android.studio.ml

/** A usage event telling how the assistant is set up; fields not known to the sender stay null. */
data class ConfigurationEvent(
  val isOnboardingCompleted: Boolean? = null,
  val isCodeCompletionEnabled: Boolean? = null,
  val isContextSharingEnabled: Boolean? = null,
  val isGiasUserOnboarded: Boolean? = null,
  val giasUserTierId: String? = null,
  val giasUserTierName: String? = null,
  val isGiasConsumer: Boolean? = null,
  val isGiasEnterprise: Boolean? = null,
  val isGiasDasherOnboarded: Boolean? = null,
  val isFallbackTriggered: Boolean? = null,
)
