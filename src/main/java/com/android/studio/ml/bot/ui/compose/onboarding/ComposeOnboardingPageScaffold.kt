package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.OnboardingButtonsRow

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

/**
 * A shared scaffold for onboarding pages to provide consistent layout
 * and navigation button placement.
 *
 * This scaffold places a vertically scrollable container around the provided pageContent
 * and then adds a row at the end with the navigation buttons for consistent placement in all
 * screens.
 *
 * @param canGoBack Controls the visibility/enabled state of the "Back" button.
 * @param canGoForward Controls the visibility/enabled state of the "Next"/"finish" button.
 * @param isLastPage Determines the "Finish" vs. "Next" button text.
 * @param onBackClick Lambda to execute when the back button is clicked.
 * @param onNextClick Lambda to execute when the next/finish button is clicked.
 * @param nextButtonLabel Label for the next button; defaults to "Finish" or "Next" text.
 * @param pageContent The composable content of the page itself.
 */
@Composable
fun ComposeOnboardingPageScaffold(
    canGoBack: Boolean,
    canGoForward: Boolean,
    isLastPage: Boolean, // Still needed to determine "Finish" vs. "Next" text
    onBackClick: () -> Unit,
    onNextClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    onCancelClick: (() -> Unit)? = null,
    nextButtonLabel: String? = defaultNextButtonText(isLastPage),
    pageContent: @Composable () -> Unit,
) {
  // The same state drives both the scrim and the container, so the scrim follows the real scroll
  // position; separate states would let them drift apart.
  val state = rememberScrollState()
  VerticallyScrollableContainer(
    modifier =
      modifier.verticalScrollScrim(
        state,
        JewelTheme.globalColors.toolwindowBackground,
      ),
    scrollState = state,
  ) {
    // Padding sits inside the scroll container, so it scrolls with the page.
    Column(modifier = Modifier.padding(contentPadding)) {
      Box(modifier = Modifier.align(Alignment.CenterHorizontally), contentAlignment = Alignment.TopStart) {
        pageContent()
      }
      Spacer(Modifier.height(20.dp))
      // A disabled direction is passed as a null callback, so onNextClick or onBackClick is
      // dropped whenever its flag is false. The row sits inside the scrollable column, so it
      // scrolls with the content instead of staying pinned.
      OnboardingButtonsRow(
        nextCallback = if (canGoForward) onNextClick else null,
        previousCallback = if (canGoBack) onBackClick else null,
        label = nextButtonLabel,
        xCallback = onCancelClick,
        modifier = Modifier.align(Alignment.End),
      )
    }
  }
}

/**
 * Used only as a default; an explicitly passed label, including null, bypasses it.
 */
internal fun defaultNextButtonText(isLastPage: Boolean): String {
  return if (isLastPage) {
    SmlBundle.message("sml.studiobot.onboarding.finish.text")
  } else {
    SmlBundle.message("sml.studiobot.onboarding.next.text")
  }
}
