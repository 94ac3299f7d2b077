package com.android.studio.ml.bot.ui

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder

/** The screen the V1 chat tool window shows. */
sealed interface NavDestination {
  /** Nothing decided yet. */
  data object Ignore : NavDestination

  /** The onboarding of a model provider, before any provider can be used. */
  data class Onboarder(val onboarder: ModelOnboarder) : NavDestination

  /** The onboarding of one more provider, started from the timeline. */
  data class AdditionalOnboarder(val onboarder: ModelOnboarder) : NavDestination

  /** The chat with [modelProvider]'s models. */
  data class Timeline(val modelProvider: ModelProvider) : NavDestination
}
