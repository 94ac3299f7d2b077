/*
 * Lets the user pick a context sharing mode during onboarding and reports the choice only when
 * Next is pressed. The choice is kept in local remembered state that starts at Unknown.
 * SimplifiedOnboardingPage3 shows it and writes changes back, and the scaffold allows forward only
 * once a mode is chosen.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.gemini

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingPageScaffold
import com.android.studio.ml.bot.ui.compose.onboarding.aida.SimplifiedOnboardingPage3

/**
 * Delegates UI composition directly to SimplifiedOnboardingPage3.
 */
@Composable
fun ContextSharingSettingsPage(
  userName: String?,
  onUrlClick: (String) -> Unit,
  onBackClick: () -> Unit,
  onSharingModeSelected: (ContextSharingMode) -> Unit,
  onCancelClick: (() -> Unit)?,
  modifier: Modifier = Modifier
) {
  // Unknown means nothing is chosen yet. The state is reset if this page leaves composition.
  var selection by remember { mutableStateOf(ContextSharingMode.Unknown) }

  // The lambda reads the delegated state when clicked, so it sends the current choice even though
  // it is rebuilt only when the callback changes.
  val onNextClick = remember(onSharingModeSelected) {
    { onSharingModeSelected(selection) }
  }
  // Forward is allowed only when the selection is not Unknown.
  ComposeOnboardingPageScaffold(
    canGoBack = true,
    canGoForward = selection != ContextSharingMode.Unknown,
    isLastPage = false,
    onBackClick = onBackClick,
    onNextClick = onNextClick,
    onCancelClick = onCancelClick,
    modifier = modifier.fillMaxWidth(),
    contentPadding = PaddingValues(12.dp),
  ) {
    SimplifiedOnboardingPage3(
      userName = userName,
      contextSharingMode = selection,
      onUrlClick = onUrlClick,
      onSelectedModeChange = { selection = it }
    )
  }
}
