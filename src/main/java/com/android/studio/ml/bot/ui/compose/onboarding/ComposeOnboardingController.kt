package com.android.studio.ml.bot.ui.compose.onboarding

import com.intellij.openapi.Disposable
import kotlinx.coroutines.flow.StateFlow

/** Takes the user through the pages of the active model provider's onboarding. */
interface ComposeOnboardingController : Disposable {
  val state: StateFlow<ComposeOnboardingControllerImpl.ComposeOnboardingState>

  fun goForward()

  fun goBack()

  fun resetToStart()

  /** Has the pages that keep state of their own start over. */
  fun resetComposePages()
}
