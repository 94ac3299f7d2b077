/*
 * Shows the second onboarding page, which greets the signed-in user by their friendly name and
 * always allows forward navigation. It reads the shared authentication flow and draws nothing
 * until that state counts as authorized.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.aida

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.intellij.ide.BrowserUtil

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.annotations.Nls

class AidaSimplifiedOnboardingPage2(
  private val appNameProvider: ApplicationNameProvider,
  private val authenticationState: StateFlow<Authenticator.AuthState>,
) : OnboardingProvider.OnboardingPage {

  /**
   * This flow is fixed at true and is never updated, so this page never blocks moving on.
   */
  override val canNavigateForward: StateFlow<Boolean> = MutableStateFlow(true)

  @Nls
  override fun getNextLabelOverride(): String = super.getNextLabelOverride()

  @Composable
  override fun ComposePageContent(modifier: Modifier) {
    val authState by authenticationState.collectAsState()
    // Because of this guard, requireProfileInfo below is reached only with an authorized state.
    if (!Authenticator.AuthState.isAuthorized(authState)) return

    SimplifiedOnboardingPage2(
      userName = authState.requireProfileInfo().friendlyName,
      appNameProvider = appNameProvider,
      onUrlClick = { BrowserUtil.browse(it) },
      modifier = modifier.testTag("chat.onboarding.aida.simplified.page2.root"),
    )
  }

  /**
   * Left empty because this page starts no coroutines or collectors that would need cancelling.
   */
  override fun onNavigateAway() {
  }
}
