/*
 * Renders a scrollable Gemini sign-in page where the user signs in, may pick another model
 * provider, and accepts terms before moving on. GeminiLoginPage owns the terms-accepted state and
 * passes it, with a setter, into LoginPageContent, which draws the branding, auth row, provider
 * links and terms checkbox. The outer function then decides from that state and the user info
 * whether the buttons row receives onNextClick. Focus is sent to the auth button when not
 * authorized and to the checkbox once terms can be accepted.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.gemini

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.components.MarkdownCheckbox
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.onboarding.ModelProvidersLinks
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AuthRow
import com.android.studio.ml.bot.ui.compose.onboarding.aida.BulletPoints
import com.android.studio.ml.bot.ui.compose.onboarding.aida.Welcome
import com.intellij.ide.BrowserUtil

import icons.SmlIconsCompose

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

/**
 * Composable for displaying the Gemini login page, responsible for accepting
 * T&Cs and authentication.
 *
 * The page is treated as the initial onboarding when [onCancelClick] is null.
 */
@Composable
fun GeminiLoginPage(
  studioBotFlags: StudioBotFlags,
  appNameProvider: ApplicationNameProvider,
  authState: AuthState,
  userInfo: GeminiUserInfo?,
  onLoginClick: () -> Unit,
  onLocalModelClick: () -> Unit,
  onRemoteModelClick: () -> Unit,
  onAIStudioModelClick: () -> Unit,
  onNextClick: (() -> Unit)?,
  onCancelClick: (() -> Unit)?,
  termsAccepted: Boolean,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = PaddingValues(0.dp),
  isOnboardingV2: Boolean = false,
) {
  // Seeded from termsAccepted on first composition only; later changes to that parameter are not
  // picked up while this state stays remembered.
  var areTermsAccepted by remember { mutableStateOf(termsAccepted) }
  // Terms can be accepted only in the Authorized state; this gates the checkbox's enabled flag,
  // its link clicks and its text clicks below.
  val canAcceptTerms = authState is AuthState.Authorized

  val contentScrollState = rememberScrollState()
  VerticallyScrollableContainer(
    modifier =
      modifier
        .verticalScrollScrim(contentScrollState, JewelTheme.globalColors.toolwindowBackground)
        .testTag("chat.login.loginPage"),
    scrollState = contentScrollState,
  ) {
    // The caller's paddingValues apply around both the centered content and the buttons row.
    Column(modifier = Modifier.padding(paddingValues)) {
      Box(modifier = Modifier.align(Alignment.CenterHorizontally)) {
        LoginPageContent(
          studioBotFlags,
          appNameProvider,
          authState,
          userInfo,
          canAcceptTerms,
          areTermsAccepted,
          onLoginClick,
          onLocalModelClick,
          onRemoteModelClick,
          onAIStudioModelClick,
          { areTermsAccepted = it },
          isInitialOnboarding = onCancelClick == null,
          isOnboardingV2 = isOnboardingV2,
        )
      }
      Spacer(Modifier.height(20.dp))

      // Next gets a callback by priority: V2 onboarding never does; otherwise ticked terms or an
      // enterprise user gets onNextClick. For example, an authorized non-enterprise user with the
      // box unticked gets null.
      OnboardingButtonsRow(
        nextCallback =
          when {
            isOnboardingV2 -> null
            // Enterprise users never see the checkbox in LoginPageContent, so this branch is what
            // gives them onNextClick without accepting terms.
            areTermsAccepted ||
              (userInfo != null && GeminiUserInfo.isEnterprise(userInfo)) -> onNextClick
            else -> null
          },
        previousCallback = null,
        xCallback = onCancelClick,
        modifier = Modifier.padding(10.dp).align(Alignment.End),
        showX = !isOnboardingV2,
      )
    }
  }
}

@Composable
private fun LoginPageContent(
  studioBotFlags: StudioBotFlags,
  appNameProvider: ApplicationNameProvider,
  authState: AuthState,
  userInfo: GeminiUserInfo?,
  canAcceptTerms: Boolean,
  areTermsAccepted: Boolean,
  onLogInClick: () -> Unit,
  onLocalModelClick: () -> Unit,
  onRemoteModelClick: () -> Unit,
  onAIStudioModelClick: () -> Unit,
  onUserAcceptedTermsChange: (Boolean) -> Unit,
  isInitialOnboarding: Boolean,
  modifier: Modifier = Modifier,
  isOnboardingV2: Boolean = false,
  onUrlClick: (String) -> Unit = { BrowserUtil.browse(it) },
) {
  Box(modifier = modifier.fillMaxWidth().padding(40.dp)) {
    // Content width is kept between 300 and 500 dp and pinned to the top center of the padded box.
    Column(modifier = Modifier.widthIn(min = 300.dp, max = 500.dp).align(Alignment.TopCenter)) {
      Spacer(Modifier.height(42.dp))
      Icon(SmlIconsCompose.Onboarding.Aida.giasLockup, null, Modifier.testTag("chat.onboarding.aida.simplified.page1.giasLockup"))
      Spacer(Modifier.height(100.dp))
      Welcome(appNameProvider, onUrlClick)
      Spacer(Modifier.height(24.dp))
      BulletPoints()
      Spacer(Modifier.height(24.dp))
      // Remembered so the same requester survives recomposition and is still attached when the
      // effect at the end requests focus.
      val authButtonFocusRequester = remember { FocusRequester() }
      AuthRow(authState, onLogInClick, authButtonFocusRequester)
      Spacer(Modifier.height(16.dp))
      // Alternative provider links appear only while the user is not authorized and the page is
      // the initial onboarding.
      if (!AuthState.isAuthorized(authState) && isInitialOnboarding) {
        ModelProvidersLinks(
          studioBotFlags,
          onAIStudioModelClick = onAIStudioModelClick,
          onLocalModelClick = onLocalModelClick,
          onRemoteModelClick = onRemoteModelClick,
        )
      }
      // V2 onboarding shows no terms checkbox, matching the null Next callback chosen for V2 in
      // GeminiLoginPage.
      if (!isOnboardingV2) {
        val checkboxFocusRequester = remember { FocusRequester() }
        // The checkbox appears only for an authorized, non-enterprise user, so canAcceptTerms is
        // true whenever it is shown.
        if (authState is AuthState.Authorized && !GeminiUserInfo.isEnterprise(userInfo)) {
          MarkdownCheckbox(
            markdown =
              SmlBundle.message(
                "sml.studiobot.onboarding.step3.checkbox.markdown",
                appNameProvider.applicationName,
              ),
            checked = areTermsAccepted,
            onCheckedChange = onUserAcceptedTermsChange,
            modifier = Modifier.focusRequester(checkboxFocusRequester).testTag("chat.onboarding.aida.simplified.page1.termsCheckbox"),
            markdownModifier = Modifier.padding(top = 5.dp),
            enabled = canAcceptTerms,
            verticalAlignment = Alignment.Top,
            onUrlClick = { if (canAcceptTerms) onUrlClick(it) },
            onTextClick = {
              if (canAcceptTerms) {
                // Clicking the text flips the current value through the parent's setter, then
                // moves focus to the checkbox so keyboard users land on the control they changed.
                onUserAcceptedTermsChange(!areTermsAccepted)
                checkboxFocusRequester.requestFocus()
              }
            },
          )
          // Keyed on canAcceptTerms, so it reruns whenever that value changes; it also starts when
          // the checkbox first enters composition, so focus moves there as soon as terms become
          // acceptable.
          LaunchedEffect(canAcceptTerms) {
            if (canAcceptTerms) {
              checkboxFocusRequester.requestFocus()
            }
          }
        }
      }

      // Keyed on Unit, so it runs once when this content enters composition and checks the
      // authState seen at that time; later changes in auth state do not refocus the auth button.
      LaunchedEffect(Unit) {
        if (!AuthState.isAuthorized(authState)) {
          authButtonFocusRequester.requestFocus()
        }
      }
    }
  }
}
