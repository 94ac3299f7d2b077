/*
 * Exposes an onboarding with no pages whose progress is only the app-wide onboarding-completed
 * setting. Each read of onboardingState wraps the current settings instance in a new
 * AppSettingsOnboardingState. Its currentState maps the setting's Boolean flow to ONBOARDED or
 * ONBOARDING through CompletedState. Its setters write that same setting.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.intellij.openapi.project.Project
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * A provider without onboarding pages. Its onboarding is done once the app settings record it
 * (StudioBotAppSettings.isOnboardingCompleted), whoever completed it.
 */
object NoOnboardingProvider : OnboardingProvider {
  override val pageCount: Int = 0

  override val onboardingState: OnboardingState
    get() = AppSettingsOnboardingState(StudioBotAppSettings.getInstance())

  private class AppSettingsOnboardingState(private val settings: StudioBotAppSettings) : OnboardingState {
    // Built once per wrapper; it reads the settings flow on every access, so it holds no copy of
    // its own.
    override val currentState: StateFlow<OnboardingState.State> = CompletedState(settings.isOnboardingCompleted)

    // Nothing in this class emits into this flow, so collectors never receive a restart request
    // from it.
    override val restartOnboarding: SharedFlow<Unit> = MutableSharedFlow()

    override fun setUserHasCompletedOnboarding() = settings.setIsOnboardingCompleted(true)

    override fun setUserHasNotCompletedOnboarding() = settings.setIsOnboardingCompleted(false)

    // No project-level settings are kept here, so there is nothing to clear.
    override fun clearOnboardingRelatedSettings(project: Project) {}
  }

  /** ONBOARDED while [completed] is true, read at once from it. */
  @OptIn(ExperimentalForInheritanceCoroutinesApi::class)
  private class CompletedState(private val completed: StateFlow<Boolean>) : StateFlow<OnboardingState.State> {
    /**
     * Only the two end states come out of here; INITIALIZING is never produced.
     */
    private fun of(done: Boolean) = if (done) OnboardingState.State.ONBOARDED else OnboardingState.State.ONBOARDING

    override val value: OnboardingState.State
      get() = of(completed.value)

    /**
     * A StateFlow's replay cache holds just its current value, so a one-element list of value
     * keeps that contract.
     */
    override val replayCache: List<OnboardingState.State>
      get() = listOf(value)

    override suspend fun collect(collector: FlowCollector<OnboardingState.State>): Nothing {
      // distinctUntilChanged keeps the StateFlow rule that an equal value is not emitted twice in
      // a row.
      completed.map(::of).distinctUntilChanged().collect(collector)
      // collect must return Nothing; if the upstream ever completes, this suspends until the
      // collector's coroutine is cancelled.
      awaitCancellation()
    }
  }
}
