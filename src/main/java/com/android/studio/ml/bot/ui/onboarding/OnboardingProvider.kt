package com.android.studio.ml.bot.ui.onboarding

/** The onboarding pages a model provider shows in a project. */
interface OnboardingProvider {
  val pageCount: Int

  /** Where the user is in this onboarding. */
  val onboardingState: OnboardingState
}
