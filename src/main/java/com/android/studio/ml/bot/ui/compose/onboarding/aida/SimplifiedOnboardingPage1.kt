/*
 * Builds the first page of the simplified onboarding flow as one top-centred column: logo, welcome
 * text, feature bullets, preview notice, sign-in row and terms checkbox. The caller owns all state
 * and passes in the auth state, whether terms can be accepted and whether they are accepted.
 * Changes go back only through the callbacks, so the checkbox shows a new value only after the
 * caller passes it back in. The page keeps two remembered focus requesters, one for the sign-in
 * button and one for the checkbox. Its effects move keyboard focus between them as sign-in and
 * terms acceptance become possible.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.aida

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState.Companion.hasProfileInfo
import com.android.studio.ml.Authenticator.AuthState.Companion.isAuthorized
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.MarkdownCheckbox
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.typography

@Composable
fun SimplifiedOnboardingPage1(
  appNameProvider: ApplicationNameProvider,
  authState: Authenticator.AuthState,
  canAcceptTerms: Boolean,
  areTermsAccepted: Boolean,
  onLogInClick: () -> Unit,
  onUrlClick: (String) -> Unit,
  onUserAcceptedTermsChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
) {
  Box(modifier.fillMaxWidth().padding(40.dp)) {
    // The column stays between 300 and 500 dp wide and is centred at the top, so on a wide window
    // it stays a fixed-width strip inside the 40 dp padding.
    Column(Modifier.widthIn(min = 300.dp, max = 500.dp).align(Alignment.TopCenter)) {
      Spacer(Modifier.height(42.dp))

      Icon(
        key = SmlIconsCompose.Onboarding.Aida.giasLockup,
        contentDescription = null,
        modifier = Modifier.testTag("chat.onboarding.aida.simplified.page1.giasLockup"),
      )

      Spacer(Modifier.height(100.dp))

      Welcome(appNameProvider = appNameProvider, onUrlClick = onUrlClick)

      Spacer(Modifier.height(24.dp))

      BulletPoints()

      Spacer(Modifier.height(24.dp))

      PreviewDisclaimerBox(appNameProvider = appNameProvider, onUrlClick = onUrlClick)

      Spacer(Modifier.height(24.dp))

      // The requester is created here and handed to AuthRow, so that this page's focus effects can
      // focus the button inside that row; remember keeps the same instance across recompositions.
      val authButtonFocusRequester = remember { FocusRequester() }

      AuthRow(
        authState = authState,
        focusRequester = authButtonFocusRequester,
        onLogInClick = onLogInClick,
      )

      Spacer(Modifier.height(24.dp))

      // The link handler below reads canAcceptTerms through this state, so a lambda kept from an
      // earlier composition still sees the latest value; links in the checkbox text do nothing
      // while terms cannot be accepted.
      val canClickUrls by rememberUpdatedState(canAcceptTerms)

      val checkboxFocusRequester = remember { FocusRequester() }
      // The checkbox is disabled until canAcceptTerms is true, and its label text is clickable as
      // well as the box itself.
      MarkdownCheckbox(
        markdown =
          SmlBundle.message(
            "sml.studiobot.onboarding.step3.checkbox.markdown",
            appNameProvider.applicationName,
          ),
        checked = areTermsAccepted,
        onCheckedChange = { onUserAcceptedTermsChange(it) },
        modifier =
          Modifier.focusRequester(checkboxFocusRequester)
            .testTag("chat.onboarding.aida.simplified.page1.termsCheckbox"),
        markdownModifier = Modifier.padding(top = 5.dp),
        enabled = canAcceptTerms,
        verticalAlignment = Alignment.Top,
        onUrlClick = { url ->
          if (canClickUrls) {
            onUrlClick(url)
          }
        },
        onTextClick = {
          if (canAcceptTerms) {
            // Clicking the label reports the opposite of the current value, for example false
            // becomes true, and then focuses the checkbox so keyboard users continue from it.
            onUserAcceptedTermsChange(!areTermsAccepted)
            checkboxFocusRequester.requestFocus()
          }
        },
      )

      // The effect reruns each time canAcceptTerms changes, but only a change to true moves focus.
      // For example, false to true after sign-in focuses the checkbox, and a change back to false
      // leaves focus alone.
      LaunchedEffect(canAcceptTerms) {
        if (canAcceptTerms) {
          checkboxFocusRequester.requestFocus()
        }
      }

      // Initial focus: the sign-in button until authorized, then the terms checkbox.
      LaunchedEffect(Unit) {
        // Because the key is Unit, this effect runs once when the page enters composition; later
        // auth changes are handled by the canAcceptTerms effect above, not here.
        if (!authState.isAuthorized()) {
          authButtonFocusRequester.requestFocus()
        } else if (canAcceptTerms) {
          checkboxFocusRequester.requestFocus()
        }
      }
    }
  }
}

/**
 * Shows the welcome title in the theme's h0 style, then an intro blurb formatted with the
 * application name; links in the blurb go to onUrlClick.
 */
@Composable
fun Welcome(
  appNameProvider: ApplicationNameProvider,
  onUrlClick: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(modifier) {
    Text(
      text = SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step1.welcome.text"),
      modifier = Modifier.testTag("chat.onboarding.aida.simplified.page1.welcomeTitle"),
      style = JewelTheme.typography.h0TextStyle,
    )

    Spacer(Modifier.height(16.dp))

    Markdown(
      markdownText =
        SmlBundle.message(
          "sml.studiobot.onboarding.step1.introBlurb.markdown",
          appNameProvider.applicationName,
        ),
      modifier = Modifier.testTag("chat.onboarding.aida.simplified.page1.welcomeBlurb"),
      onUrlClick = onUrlClick,
    )
  }
}

@Composable
fun BulletPoints(modifier: Modifier = Modifier) {
  // The four rows are 16 dp apart. Each gets its own index from 1 to 4, which becomes part of its
  // icon and text test tags so tests can find each row separately.
  Column(modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
    BulletRow(
      iconKey = SmlIconsCompose.Onboarding.Aida.valuePropChat,
      text =
        SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step1.bullet1.text"),
      index = 1,
    )
    BulletRow(
      iconKey = SmlIconsCompose.Onboarding.Aida.valuePropTransform,
      text = SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step1.bullet2.text"),
      index = 2,
    )
    BulletRow(
      iconKey = SmlIconsCompose.Onboarding.Aida.valuePropSuggestions,
      text = SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step1.bullet3.text"),
      index = 3,
    )
    BulletRow(
      iconKey = SmlIconsCompose.Onboarding.Aida.valuePropCommitMessage,
      text = SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step1.bullet4.text"),
      index = 4,
    )
  }
}

/**
 * One bullet row with its icon and text centred vertically, 4 dp apart. The icon box is 26 dp, and
 * the 5 dp padding applied after the size leaves 16 dp for the icon itself.
 */
@Composable
private fun BulletRow(
  iconKey: IconKey,
  text: String,
  index: Int,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(
      key = iconKey,
      contentDescription = null,
      modifier =
        Modifier.size(26.dp)
          .padding(5.dp)
          .testTag(LayoutTags.Onboarding.Aida.Simplified.Page1.bulletIcon(index)),
    )

    Text(text = text, modifier = Modifier.testTag(LayoutTags.Onboarding.Aida.Simplified.Page1.bulletText(index)))
  }
}

/**
 * Shows the preview notice as Markdown inside an information banner. The notice text is formatted
 * with the application name. onUrlClick defaults to a no-op, so links in the notice do nothing
 * unless the caller passes a handler.
 */
@Composable
fun PreviewDisclaimerBox(
  appNameProvider: ApplicationNameProvider,
  modifier: Modifier = Modifier,
  onUrlClick: (String) -> Unit = {},
) {
  InlineInformationBanner(
    modifier = modifier.testTag("chat.onboarding.aida.simplified.page1.previewNotice"),
    text = {
      Markdown(
        modifier = Modifier.testTag("chat.onboarding.aida.simplified.page1.previewNoticeBlurb"),
        markdownText =
          SmlBundle.message(
            "sml.studiobot.onboarding.step1.disclaimer.markdown",
            appNameProvider.applicationName,
          ),
        onUrlClick = onUrlClick,
      )
    },
  )
}

/**
 * Sign-in button plus a profile card that appears once authorized. The caller must pass a
 * focusRequester, since the page's focus effects use it to reach the button.
 */
@Composable
fun AuthRow(
  authState: Authenticator.AuthState,
  onLogInClick: () -> Unit,
  focusRequester: FocusRequester,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    OutlinedButton(
      modifier =
        Modifier.testTag("chat.onboarding.aida.simplified.page1.authButton")
          .focusRequester(focusRequester),
      enabled = !authState.isAuthorized(),
      onClick = onLogInClick,
    ) {
      Text(
        if (authState.hasProfileInfo()) {
          SmlBundle.message("sml.studiobot.onboarding.step1.auth.cta.authorize")
        } else {
          SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step1.signIn.text")
        }
      )
    }
    AnimatedVisibility(
      visible = authState.isAuthorized(),
      enter = fadeIn() + slideInHorizontally { it / 5 },
      exit = fadeOut() + slideOutHorizontally { it / 5 },
    ) {
      ProfileCard(modifier = Modifier.padding(8.dp))
    }
  }
}
