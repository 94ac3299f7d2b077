package com.android.studio.ml.bot.ui.onboarding

/** A provider without onboarding pages. */
object NoOnboardingProvider : OnboardingProvider {
  override val pageCount: Int = 0
}
