/*
 * Decides whether the user may go forward from the first onboarding page: only once they are
 * signed in and have accepted the terms. At construction a coroutine joins the authentication flow
 * with the terms flag and writes the result into canNavigateForward. The composable reads both
 * flows to draw the page and writes checkbox changes back into the terms flag. Cancelling the
 * scope in onNavigateAway stops that coroutine, and reset clears the acceptance.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.aida

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.StatefulOnboardingPage
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.VisibleForTesting

class AidaSimplifiedOnboardingPage1(
  private val authenticationState: StateFlow<Authenticator.AuthState>,
  defaultDispatcher: CoroutineDispatcher,
  private val appNameProvider: ApplicationNameProvider,
  private val onAuthenticate: () -> Unit,
) : OnboardingProvider.OnboardingPage, StatefulOnboardingPage {

  private val logger: Logger = thisLogger()

  /**
   * Only the combining coroutine writes this, and it starts false, so the page holds navigation
   * until the first combined value arrives.
   */
  private val _canNavigateForward = MutableStateFlow(false)
  /**
   * Written by the checkbox callback and by reset, and read by the combine below.
   */
  @VisibleForTesting internal val userAcceptedTerms = MutableStateFlow(false)

  override val canNavigateForward: StateFlow<Boolean> = _canNavigateForward

  @Nls
  override fun getNextLabelOverride(): String = super.getNextLabelOverride()

  /**
   * Runs the combine collector started in init, and lives until onNavigateAway cancels it.
   */
  private val scope = CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this::class.java.simpleName))

  init {
    // Forward navigation requires both an authorized user and accepted terms.
    authenticationState
      .combine(userAcceptedTerms) { authState, termsAccepted ->
        val canNavigate = Authenticator.AuthState.isAuthorized(authState) && termsAccepted
        logger.debug("AuthState: ${authState::class.java.name}, termsAccepted: $termsAccepted -> $canNavigate")
        canNavigate
      }
      .onEach { _canNavigateForward.emit(it) }
      .launchIn(scope)
  }

  @Composable
  override fun ComposePageContent(modifier: Modifier) {
    val authState by authenticationState.collectAsState()
    val isAuthorized = Authenticator.AuthState.isAuthorized(authState)
    val termsAccepted by userAcceptedTerms.collectAsState()

    // The terms checkbox is enabled only while the user is signed in, since canAcceptTerms follows
    // isAuthorized.
    SimplifiedOnboardingPage1(
      appNameProvider = appNameProvider,
      authState = authState,
      onLogInClick = onAuthenticate,
      onUrlClick = { BrowserUtil.browse(it) },
      onUserAcceptedTermsChange = { userAcceptedTerms.value = it },
      canAcceptTerms = isAuthorized,
      areTermsAccepted = termsAccepted,
      modifier = modifier.testTag("chat.onboarding.aida.simplified.page1.root"),
    )
  }

  override fun onNavigateAway() {
    // After this, canNavigateForward keeps its last value and stops reacting to sign-in or
    // checkbox changes.
    scope.cancel()
  }

  override fun reset() {
    // Unticks the terms box, and while the collector runs this also drops forward navigation to
    // false.
    userAcceptedTerms.value = false
  }
}
