package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** Where the user is in a model provider's onboarding. */
interface OnboardingState {
  val currentState: StateFlow<State>

  /** Emits when the onboarding must start over (for one, after signing out). */
  val restartOnboarding: SharedFlow<Unit>

  fun setUserHasCompletedOnboarding()

  fun setUserHasNotCompletedOnboarding()

  fun clearOnboardingRelatedSettings(project: Project)

  enum class State {
    INITIALIZING,
    ONBOARDING,
    ONBOARDED,
  }
}
