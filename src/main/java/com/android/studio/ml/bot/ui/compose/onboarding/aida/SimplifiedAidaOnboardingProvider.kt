package com.android.studio.ml.bot.ui.compose.onboarding.aida

import com.intellij.openapi.project.Project

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import kotlinx.coroutines.CoroutineDispatcher

/** The first-party model's onboarding: sign in, then accept the terms, over [state]. */
class SimplifiedAidaOnboardingProvider(
  val state: AidaOnboardingState,
  val authenticator: Authenticator,
  val backgroundDispatcher: CoroutineDispatcher,
  val applicationNameProvider: ApplicationNameProvider,
  val appSettings: StudioBotAppSettings,
  val studioBotProjectSettings: StudioBotProjectSettings,
  val notificationService: StudioBotSettingsNotificationService,
) : OnboardingProvider {
  override val pageCount: Int = 2

  override fun createPage(index: Int, project: Project): OnboardingProvider.OnboardingPage =
    when (index) {
      0 -> AidaSimplifiedOnboardingPage1(authenticator.authenticationState, backgroundDispatcher, applicationNameProvider, onAuthenticate = { authenticator.logIn() })
      1 -> AidaSimplifiedOnboardingPage2(applicationNameProvider, authenticator.authenticationState)
      else -> super.createPage(index, project)
    }

  override val onboardingState: AidaOnboardingState = state
}
