/*
 * Renders the sign-in step of onboarding as a centered column holding a logo and a box. The box
 * shows a localized markdown intro that includes the application name, then either a signed-in
 * confirmation or a login row. The public page picks between those two from the auth state. The
 * private row composable shows the login button and, while a login carries a URL, a copy-link
 * button and a hint. Clicks go back to the caller through the lambdas, so the page keeps no state
 * of its own.
 */
package com.google.tools.intellij.aiplugin.onboarding.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.util.ui.TextTransferable
import icons.SmlIconsCompose
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun AuthComposeOnboardingPage(
  authState: Authenticator.AuthState,
  modifier: Modifier = Modifier,
  applicationNameProvider: ApplicationNameProvider,
  onLogInClick: () -> Unit,
  onUrlClick: ((String) -> Unit)? = {},
) {
  // The caller's modifier comes first, so its constraints apply before the full width and the 40dp
  // padding on every side.
  Box(modifier.fillMaxWidth().padding(40.dp)) {
    // Width is clamped to 300–500dp and pinned top-center, so in an area 1000dp wide the content
    // stays 500dp and centered.
    Column(
      Modifier.widthIn(min = 300.dp, max = 500.dp).align(Alignment.TopCenter),
    ) {
      GeminiOnboardingLogo(Modifier.align(Alignment.CenterHorizontally))

      Spacer(Modifier.height(20.dp))

      OnboardingBox(
        Modifier.align(Alignment.CenterHorizontally).widthIn(min = 300.dp, max = 500.dp),
      ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          Markdown(
            SmlIjBundle.message(
              "aiplugin.onboarding.auth.introBlurb.markdown",
              applicationNameProvider.applicationName,
            ),
            modifier = Modifier.testTag("chat.onboarding.authentication.welcome"),
            onUrlClick = onUrlClick,
          )
          // The email is read with requireProfileInfo only inside this branch, after isAuthorized
          // has returned true for the same state.
          if (Authenticator.AuthState.isAuthorized(authState)) {
            Row(
              Modifier.testTag("chat.onboarding.authentication.authorizedLabel"),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Icon(SmlIconsCompose.success, null)
              Spacer(Modifier.width(6.dp))
              Text(SmlIjBundle.message("aiplugin.onboarding.auth.logged.in", authState.requireProfileInfo().email))
            }
          } else {
            AuthRow(authState = authState, onLogInClick = onLogInClick)
          }
        }
      }
      Spacer(Modifier.height(8.dp))
    }
  }
}

@Composable
private fun AuthRow(authState: Authenticator.AuthState, onLogInClick: () -> Unit) {
  Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
    // This is non-null only when the state is LoggingIn with a URL; any other state gives null,
    // which hides both the copy button and the hint.
    val authUrl = (authState as? Authenticator.AuthState.LoggingIn)?.authUrl

    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // From the page this row is only reached when isAuthorized is false, so there the button is
      // enabled.
      OutlinedButton(
        onClick = onLogInClick,
        modifier = Modifier.testTag("chat.onboarding.authentication.authButton"),
        enabled = !Authenticator.AuthState.isAuthorized(authState),
      ) {
        Text(SmlIjBundle.message("aiplugin.onboarding.auth.cta.login"))
      }

      if (authUrl != null) {
        // Clicking places the URL captured in this composition on the IDE clipboard as plain text.
        IconActionButton(
          key = AllIconsKeys.Actions.Copy,
          contentDescription = SmlIjBundle.message("aiplugin.onboarding.auth.cta.login.copylink"),
          onClick = { CopyPasteManager.getInstance().setContents(TextTransferable(authUrl)) },
        ) { Text(SmlIjBundle.message("aiplugin.onboarding.auth.cta.login.copylink")) }
      }
    }

    // Uses the same condition as the copy button, so the hint appears and disappears together with
    // it.
    if (authUrl != null) {
      InfoText(SmlIjBundle.message("aiplugin.onboarding.auth.cta.login.comment"))
    }
  }
}
