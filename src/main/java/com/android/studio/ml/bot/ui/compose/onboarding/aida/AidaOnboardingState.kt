package com.android.studio.ml.bot.ui.compose.onboarding.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Onboarding to the first-party model: ONBOARDED only while the user is signed in and has completed onboarding;
 * INITIALIZING while the sign-in state is not yet known.
 */
class AidaOnboardingState(
  disposable: Disposable,
  private val authenticator: Authenticator = Authenticator.current(),
  private val appSettings: StudioBotAppSettings = StudioBotAppSettings.getInstance(),
) : OnboardingState {
  private fun compute(auth: Authenticator.AuthState, completed: Boolean) = when {
    auth is Authenticator.AuthState.Initializing -> OnboardingState.State.INITIALIZING
    Authenticator.AuthState.isAuthorized(auth) && completed -> OnboardingState.State.ONBOARDED
    else -> OnboardingState.State.ONBOARDING
  }

  // Derived at once from its sources, so a reader right after a sign-in or settings change sees the new state.
  override val currentState: StateFlow<OnboardingState.State> =
    object : StateFlow<OnboardingState.State> {
      override val value get() = compute(authenticator.authenticationState.value, appSettings.isOnboardingCompleted.value)
      override val replayCache get() = listOf(value)

      override suspend fun collect(collector: FlowCollector<OnboardingState.State>): Nothing {
        combine(authenticator.authenticationState, appSettings.isOnboardingCompleted, ::compute).distinctUntilChanged().collect(collector)
        awaitCancellation()
      }
    }

  private val restart = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  override val restartOnboarding: SharedFlow<Unit> = restart

  /** What the status bar says while onboarding is not complete. */
  val statusBarDescription: String
    get() = if (authenticator.isAuthorized) "Complete the setup to use the assistant" else "Sign in to use the assistant"

  override fun setUserHasCompletedOnboarding() = appSettings.setIsOnboardingCompleted(true)

  override fun setUserHasNotCompletedOnboarding() {
    appSettings.setIsOnboardingCompleted(false)
    restart.tryEmit(Unit)
  }

  override fun clearOnboardingRelatedSettings(project: Project) = setUserHasNotCompletedOnboarding()
}
