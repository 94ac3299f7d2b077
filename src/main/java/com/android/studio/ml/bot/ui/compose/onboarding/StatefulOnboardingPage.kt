package com.android.studio.ml.bot.ui.compose.onboarding

/** An onboarding page that keeps state of its own (what the user entered), which [reset] clears. */
interface StatefulOnboardingPage {
  fun reset()
}
