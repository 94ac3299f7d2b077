/*
 * Publishes the project's onboarding provider and its onboarding state as two flows. Both are
 * filled once at construction and filled again each time the application-wide active model
 * provider changes. A new onboarding provider is created from the chosen model provider on each
 * refresh. When no provider is found, the state comes from NoOnboardingProvider.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.NoOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The onboarding of the project's active model provider (the active one, else the first enabled
 * one); [NoOnboardingProvider]'s when no provider is enabled. Looked at again whenever the active
 * provider changes.
 */
@Service(Service.Level.PROJECT)
class ActiveOnboardingProvider(private val project: Project, coroutineScope: CoroutineScope) {
  /**
   * Filled eagerly, so both flows already hold a value before the collector below first runs.
   */
  private val provider = MutableStateFlow<OnboardingProvider?>(find())
  private val state = MutableStateFlow((provider.value ?: NoOnboardingProvider).onboardingState)

  init {
    // drop(1) skips the value the StateFlow replays on subscription, because the fields above
    // already reflect it; without it, a second onboarding provider would be created at once.
    ActiveModelProvider.getInstance().modelProvider.drop(1).onEach {
      provider.value = find()
      // Read after provider is updated, so the state always belongs to the provider just chosen.
      state.value = (provider.value ?: NoOnboardingProvider).onboardingState
    }.launchIn(coroutineScope)
  }

  val onboardingProvider: StateFlow<OnboardingProvider?> = provider.asStateFlow()

  val onboardingState: StateFlow<OnboardingState> = state.asStateFlow()

  /**
   * Prefers the ready active provider, else the first enabled extension even if it is not ready;
   * null only when none is enabled.
   */
  private fun find(): OnboardingProvider? =
    (ActiveModelProvider.getInstance().currentOrNull() ?: ModelProvider.EP_NAME.extensionList.firstOrNull { it.isEnabled() })
      ?.createOnboardingProvider(project)
}
