/*
 * Reports whether the code-assist provider has finished onboarding, and draws the page for the
 * step the user is on. The state flow turns the shared onboarding state into Complete or
 * Incomplete for this provider. The composable chooses a page from three live flows:
 * authentication, tier and stored cloud project. Any emission from those flows recomposes the
 * choice, so signing in or choosing a project moves the user to the next page.
 */
package com.google.tools.intellij.aiplugin.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.onboarding.compose.AuthComposeOnboardingPage
import com.google.tools.intellij.aiplugin.onboarding.compose.GcpProjectComposeOnboardingPage
import com.google.tools.intellij.aiplugin.onboarding.compose.TierBasedComposePage
import com.google.tools.intellij.aiplugin.onboarding.controller.GcpProjectSelectionController
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The code-assist onboarding of [modelProvider], as AiPluginOnboardingState tracks it: sign in, then
 * the user's tier (and a cloud project where the tier needs one); complete once onboarded.
 */
class AiPluginModelOnboarder(private val modelProvider: ModelProvider) : ModelOnboarder {
  /**
   * Built lazily, so isEnabled is read only once, on first access. Later changes to it do not
   * alter the flow this instance returns.
   */
  override val state: StateFlow<ModelOnboarder.State> by lazy {
    // A disabled provider's onboarding is not tracked: its completion would mark the app's onboarding complete.
    if (!modelProvider.isEnabled()) return@lazy MutableStateFlow(ModelOnboarder.State.Incomplete)
    val onboarding = AiPluginOnboardingState.getInstance()
    // Only ONBOARDED maps to Complete. Every other onboarding state, in progress or not, maps to
    // Incomplete.
    fun of(state: OnboardingState.State) =
      if (state == OnboardingState.State.ONBOARDED) ModelOnboarder.State.Complete(modelProvider) else ModelOnboarder.State.Incomplete
    // SharingStarted.Eagerly starts collecting at once. The initial value is mapped from the
    // current state, so a user who is already onboarded reads Complete immediately instead of a
    // default Incomplete.
    onboarding.currentState.map(::of)
      .stateIn(CoroutineScope(SupervisorJob() + Dispatchers.Default), SharingStarted.Eagerly, of(onboarding.currentState.value))
  }

  @Composable
  override fun OnboardingUi(project: Project, modifier: Modifier, onCancel: (() -> Unit)?) {
    // The three collected states below make the page recompose whenever sign-in, the tier or the
    // stored project changes.
    val authState by Authenticator.current().authenticationState.collectAsState()
    val tierState by UserTierService.getInstance().currentState.collectAsState()
    val cloudProject by service<CaicProjectService>().caicProjectId.collectAsState()
    val scope = rememberCoroutineScope()
    Column(modifier) {
      when {
        // Sign-in is checked first, so a user without profile info always sees the sign-in page,
        // whatever the tier or project state.
        !Authenticator.AuthState.hasProfileInfo(authState) ->
          AuthComposeOnboardingPage(
            authState = authState,
            applicationNameProvider = ApplicationNameProvider.getInstance(),
            onLogInClick = { Authenticator.current().logIn() },
            onUrlClick = { BrowserUtil.browse(it) },
          )
        // The project page appears only once the tier is Ready and no project id is stored.
        // Loading, error and user-input tier states fall through to the tier page.
        tierState is UserTierService.State.Ready && cloudProject.isNullOrBlank() -> {
          // Passing true makes a changed project choice reload the user's tier, which in turn
          // updates tierState above.
          val controller = GcpProjectSelectionController(project, true)
          val selected by controller.selectedProjectName.collectAsState()
          // An empty selection is passed as null, so the page shows that no project is chosen yet.
          GcpProjectComposeOnboardingPage(selected.ifBlank { null }, onSelectProjectClick = controller::onSelectProject)
        }
        else -> TierBasedComposePage(project, scope)
      }
    }
  }
}
