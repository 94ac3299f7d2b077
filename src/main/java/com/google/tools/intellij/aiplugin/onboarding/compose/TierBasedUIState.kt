package com.google.tools.intellij.aiplugin.onboarding.compose

/** What the tier page shows: a loader, an error, or a question to the user. */
enum class TierBasedUIState {
  LOADING,
  ERROR,
  USER_INPUT_REQUIRED,
}
