package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider

import org.jetbrains.annotations.VisibleForTesting

/**
 * Top level composable for onboarding in the chat
 *
 * @param service the service providing onboarding behavior and info
 */
@Composable
fun ChatOnboarding(service: ComposeOnboardingController, modifier: Modifier = Modifier) {
  val state by service.state.collectAsState()
  // Keyed on service so the same lambda instance survives recompositions and children don't see a
  // changed parameter; a new service gets new lambdas.
  val goBack = remember(service) { { service.goBack() } }
  val goForward = remember(service) { { service.goForward() } }
  ChatOnboarding(state, goBack, goForward, modifier)
}

/**
 * Chat onboarding composable, primarily separated out for testing.
 *
 * @param state the current state of the onboarding controller
 * @param onBackClick the lambda to be called when the "back" button is clicked in the UI
 * @param onNextClick the lambda to be called when the "next" / "finish" button is clicked in the UI
 */
@VisibleForTesting
@Composable
fun ChatOnboarding(
  state: ComposeOnboardingControllerImpl.ComposeOnboardingState,
  onBackClick: () -> Unit,
  onNextClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  when (state) {
    is ComposeOnboardingControllerImpl.ComposeOnboardingState.Available -> {
      val pages = state.pages
      val currentPage = state.currentPage
      // pages[currentPage] throws if pages is empty or currentPage is outside its indices, so
      // Available must keep currentPage within range. With one page, both isFirstPage and
      // isLastPage are true.
      AvailableChatOnboarding(
        page = pages[currentPage],
        isFirstPage = currentPage == 0,
        isLastPage = currentPage == pages.lastIndex,
        onBackClick = onBackClick,
        onNextClick = onNextClick,
        modifier.testTag("chat.onboarding.available"),
      )
    }
    else -> {
      // Every state other than Available shows the loading indicator.
      LoadingIndicator(modifier.testTag("chat.onboarding.loading"))
    }
  }
}

/**
 * Helper composable for [ChatOnboarding] with the logic specific to "Available" onboarding shown.
 */
@Composable
fun AvailableChatOnboarding(
  page: OnboardingProvider.OnboardingPage,
  isFirstPage: Boolean,
  isLastPage: Boolean,
  onBackClick: () -> Unit,
  onNextClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Collected so the forward button's state follows the page's flow while the page stays shown.
  val canGoForward by page.canNavigateForward.collectAsState()

  ComposeOnboardingPageScaffold(
    canGoBack = !isFirstPage,
    canGoForward = canGoForward,
    isLastPage = isLastPage,
    onBackClick = onBackClick,
    onNextClick = onNextClick,
    modifier = modifier.fillMaxWidth().testTag("chat.onboarding.scaffold.root"),
    contentPadding = PaddingValues(12.dp),
    nextButtonLabel = page.getNextLabelOverride().ifEmpty { null } ?: defaultNextButtonText(isLastPage),
  ) {
    // A fresh Modifier is passed so the outer test tags and fillMaxWidth apply only to the
    // scaffold root, not the page content.
    page.ComposePageContent(Modifier)
  }
}
