/*
 * Follows the first-party onboarding state as a StateFlow. It combines the sign-in state with the
 * terms-accepted flag and recomputes on every change of either one. Each time, it chooses the
 * provider by ID, code-assist first and then the first-party one, and the result is Incomplete
 * when none is found.
 */
package com.android.studio.ml.onboarding.common.login

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.backends.aicode.AiCodeModelProvider
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Onboarding to the first-party models: complete once the user is signed in and has finished
 * onboarding (accepting the terms), with the code-assist provider serving the signed-in user, or the
 * first-party one while the code-assist provider is disabled.
 */
@Service(Service.Level.APP)
class StudioModelsOnboardingControllerV1(coroutineScope: CoroutineScope) {
  /**
   * These two fields must stay above onboardingState, because its initializer reads them.
   */
  private val authenticator = Authenticator.current()
  private val appSettings = StudioBotAppSettings.getInstance()

  /**
   * Eagerly starts collecting at once, and the initial value is computed from the current values,
   * so value is right before the first emission. Providers are looked up only when the sign-in
   * state or the flag changes.
   */
  val onboardingState: StateFlow<ModelOnboarder.State> =
    combine(authenticator.authenticationState, appSettings.isOnboardingCompleted) { auth, completed -> compute(auth, completed) }
      .stateIn(coroutineScope, SharingStarted.Eagerly, compute(authenticator.authenticationState.value, appSettings.isOnboardingCompleted.value))

  private fun compute(authState: Authenticator.AuthState, onboardingCompleted: Boolean): ModelOnboarder.State {
    // Without an authorized sign-in or finished onboarding, the result is Incomplete, and no
    // provider is looked up.
    if (!Authenticator.AuthState.isAuthorized(authState) || !onboardingCompleted) return ModelOnboarder.State.Incomplete
    // The AiCode ID is tried first and the Aida ID only when it is not found.
    val provider =
      ModelProvider.getProviderById(AiCodeModelProvider.ID) ?: ModelProvider.getProviderById(AidaModelProvider.ID)
        ?: return ModelOnboarder.State.Incomplete
    return ModelOnboarder.State.Complete(provider)
  }

  companion object {
    @JvmStatic fun getInstance(): StudioModelsOnboardingControllerV1 = service()
  }
}
