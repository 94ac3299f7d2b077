/*
 * Builds three onboarding pages by index: a sign-in page whose authenticate action logs in, a
 * second page fed the application name and auth state, and a context-sharing page built here. The
 * first two read the shared authenticator's state. The third keeps the chosen mode in its own
 * flow, writes each choice straight into app and project settings, then notifies settings
 * listeners. onboardingState hands back the state passed in.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.aida

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow

/** The first-party model's onboarding: sign in and accept the terms, the privacy notice, then choose context sharing, over [state]. */
class SimplifiedAidaOnboardingProvider(
  val state: AidaOnboardingState,
  val authenticator: Authenticator,
  val backgroundDispatcher: CoroutineDispatcher,
  val applicationNameProvider: ApplicationNameProvider,
  val appSettings: StudioBotAppSettings,
  val studioBotProjectSettings: StudioBotProjectSettings,
  val notificationService: StudioBotSettingsNotificationService,
) : OnboardingProvider {
  override val pageCount: Int = 3

  /**
   * Any index outside 0..2 falls through to the interface's default createPage.
   */
  override fun createPage(index: Int, project: Project): OnboardingProvider.OnboardingPage =
    when (index) {
      0 -> AidaSimplifiedOnboardingPage1(authenticator.authenticationState, backgroundDispatcher, applicationNameProvider, onAuthenticate = { authenticator.logIn() })
      1 -> AidaSimplifiedOnboardingPage2(applicationNameProvider, authenticator.authenticationState)
      2 -> contextSharingPage()
      else -> super.createPage(index, project)
    }

  /** The context-sharing choice: the app's mode, and this project's opt-in when the user shares this project only. */
  private fun contextSharingPage() =
    object : OnboardingProvider.OnboardingPage {
      // Starts from the app's saved mode, so revisiting the page shows the earlier choice; Unknown
      // means no choice yet.
      val mode = MutableStateFlow(appSettings.contextSharingMode.value)
      // Forward stays blocked until some mode other than Unknown is chosen; choose keeps this in
      // step with mode.
      override val canNavigateForward = MutableStateFlow(mode.value != ContextSharingMode.Unknown)

      fun choose(chosen: ContextSharingMode) {
        mode.value = chosen
        canNavigateForward.value = chosen != ContextSharingMode.Unknown
        appSettings.setContextSharingMode(chosen)
        // Only AskPerProject also marks the current project as OptedIn; other modes leave project
        // settings untouched.
        if (chosen == ContextSharingMode.AskPerProject) studioBotProjectSettings.setProjectContextSharing(StudioBotProjectSettings.ProjectContextSharing.OptedIn)
        // Runs after both settings writes, so listeners it notifies can read the new values.
        notificationService.notifySettingsUpdated()
      }

      @Composable
      override fun ComposePageContent(modifier: Modifier) {
        val authState by authenticator.authenticationState.collectAsState()
        val chosen by mode.collectAsState()
        // The friendly name is null while the auth state carries no profile info.
        SimplifiedOnboardingPage3((authState as? Authenticator.AuthState.HasProfileInfo)?.profileInfo?.friendlyName, chosen, { BrowserUtil.browse(it) }, ::choose, modifier)
      }

      // Nothing to do on leaving, because choose has already saved each choice.
      override fun onNavigateAway() {}
    }

  override val onboardingState: AidaOnboardingState = state
}
