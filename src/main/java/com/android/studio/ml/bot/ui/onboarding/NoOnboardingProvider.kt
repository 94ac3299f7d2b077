package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * A provider without onboarding pages. Its onboarding is done once the app settings record it
 * (StudioBotAppSettings.isOnboardingCompleted), whoever completed it.
 */
object NoOnboardingProvider : OnboardingProvider {
  override val pageCount: Int = 0

  override val onboardingState: OnboardingState by lazy { AppSettingsOnboardingState() }

  private class AppSettingsOnboardingState : OnboardingState {
    private val settings = StudioBotAppSettings.getInstance()

    override val currentState: StateFlow<OnboardingState.State> =
      settings.isOnboardingCompleted
        .map { if (it) OnboardingState.State.ONBOARDED else OnboardingState.State.ONBOARDING }
        .stateIn(
          CoroutineScope(SupervisorJob() + Dispatchers.Default),
          SharingStarted.Eagerly,
          if (settings.isOnboardingCompleted.value) OnboardingState.State.ONBOARDED else OnboardingState.State.ONBOARDING,
        )

    override val restartOnboarding: SharedFlow<Unit> = MutableSharedFlow()

    override fun setUserHasCompletedOnboarding() = settings.setIsOnboardingCompleted(true)

    override fun setUserHasNotCompletedOnboarding() = settings.setIsOnboardingCompleted(false)

    override fun clearOnboardingRelatedSettings(project: Project) {}
  }
}
