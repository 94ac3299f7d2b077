/*
 * Shows the privacy policy step of onboarding by placing SimplifiedOnboardingPage2 inside the
 * shared onboarding scaffold. The scaffold receives the back, next and optional cancel callbacks,
 * and the inner page gets only the user name, app name provider and URL handler.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.gemini

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingPageScaffold
import com.android.studio.ml.bot.ui.compose.onboarding.aida.SimplifiedOnboardingPage2

/**
 * Compose Privacy Policy Page delegating to SimplifiedOnboardingPage2.
 */
@Composable
fun AidaPrivacyPolicyPage(
  userName: String?,
  appNameProvider: ApplicationNameProvider,
  onUrlClick: (String) -> Unit,
  onBackClick: () -> Unit,
  onNextClick: () -> Unit,
  onCancelClick: (() -> Unit)?,
  modifier: Modifier = Modifier
) {
  // Back and forward are both fixed to true and the page is never marked last, so nothing on this
  // page has to be completed before moving on. The caller's modifier is extended with full width
  // rather than replaced.
  ComposeOnboardingPageScaffold(
    canGoBack = true,
    canGoForward = true,
    isLastPage = false,
    onBackClick = onBackClick,
    onNextClick = onNextClick,
    onCancelClick = onCancelClick,
    modifier = modifier.fillMaxWidth(),
    contentPadding = PaddingValues(12.dp)
  ) {
    SimplifiedOnboardingPage2(
      userName = userName,
      appNameProvider = appNameProvider,
      onUrlClick = onUrlClick
    )
  }
}
