/*
 * Draws the onboarding content that asks the user to pick a GCP project or to act on their
 * account, using Jewel Markdown text and outlined buttons. Each composable is stateless. It takes
 * strings and callbacks, forwards clicks to the caller, and leaves it to the caller to decide
 * which prompt to show. Three prompts append an optional "learn more" Markdown link to their
 * message only when both the link text and the URL are non-blank. Every element carries a test tag
 * so UI tests can find it.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.ide.BrowserUtil

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Full-page variant: a logo above a box holding the intro and the select button. Both the column
 * and the box are clamped to between 300 and 500 dp wide, and the whole page is centered at the
 * top.
 */
@Composable
fun GcpProjectComposeOnboardingPage(
  selectedGcpProjectName: String?,
  modifier: Modifier = Modifier,
  onSelectProjectClick: () -> Unit,
) {
  // The caller's modifier goes on the outer box only, so any size the caller sets includes the 40
  // dp padding.
  Box(modifier.fillMaxWidth().padding(40.dp)) {
    Column(
      Modifier.widthIn(300.dp, 500.dp).align(Alignment.TopCenter)
    ) {
      GeminiOnboardingLogo(Modifier.align(Alignment.CenterHorizontally))
      Spacer(Modifier.height(20.dp))
      OnboardingBox(
        Modifier.align(Alignment.CenterHorizontally).widthIn(300.dp, 500.dp),
      ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {

          // Unlike the prompt composables below, no onUrlClick is passed here.
          Markdown(
            markdown = SmlIjBundle.message("aiplugin.onboarding.gcpProject.introBlurb.markdown")
          )

          Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(
              onClick = onSelectProjectClick,
              modifier = Modifier.testTag("GcpProjectComposeOnboardingPage.SelectProjectButton")
            ) {
              Text(SmlIjBundle.message("aiplugin.onboarding.gcpProject.selectProject"))
            }
            // The gap is at least 8 dp, and the spacer takes that room even when no project name
            // follows it.
            Spacer(Modifier.widthIn(min = 8.dp))
            // A null name shows nothing beside the button. An empty string still adds an empty
            // Text.
            if (selectedGcpProjectName != null) Text(selectedGcpProjectName)
          }
        }
      }
    }
  }
}

/**
 * Emits its Markdown, row and optional footer straight into the caller's layout without a
 * container of its own, so the parent decides how they stack.
 */
@Composable
fun SelectProjectPromptContent(
  message: String,
  footerNote: String?,
  selectedGcpProjectName: String?,
  onSelectProjectClick: () -> Unit,
  learnMoreLinkText: String? = null,
  learnMoreUrl: String? = null,
) {
  // Example: message "Pick one", link text "Docs" and URL "u" give "Pick one [Docs](u)". If either
  // part is null or blank, the message is used unchanged, so a half-specified link is dropped.
  val finalMessage = if (!learnMoreLinkText.isNullOrBlank() && !learnMoreUrl.isNullOrBlank()) {
    "$message [$learnMoreLinkText]($learnMoreUrl)"
  } else {
    message
  }

  Markdown(
    finalMessage,
    Modifier.testTag("SelectProjectPromptContent.Intro"),
    false,
    markdownStyling = JewelTheme.markdownStyling,
    onUrlClick = { url -> BrowserUtil.browse(url) },
  )
  Row(verticalAlignment = Alignment.CenterVertically) {
    OutlinedButton(
      onClick = onSelectProjectClick,
      modifier = Modifier.testTag("SelectProjectPromptContent.SelectProjectButton")
    ) {
      Text(SmlIjBundle.message("aiplugin.onboarding.gcpProject.selectProject"))
    }
    Spacer(Modifier.widthIn(min = 8.dp))
    if (selectedGcpProjectName != null) Text(selectedGcpProjectName)
  }
  // A null, empty or whitespace-only footer adds no row at all.
  if (!footerNote.isNullOrBlank()) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Markdown(
        markdown = footerNote,
        modifier = Modifier.testTag("SelectProjectPromptContent.Footer"),
        markdownStyling = JewelTheme.markdownStyling,
        onUrlClick = { url ->
          BrowserUtil.browse(url)
        }
      )
    }
  }
}

/**
 * Explains why the account's tier is blocked, offers one action button, and ends with a fixed
 * footer from the bundle whose links start project selection.
 */
@Composable
fun SwitchGcpAccountPromptContent(
  tierBlockedReason: String,
  actionButtonText: String,
  onSelectProjectClick: () -> Unit,
  onActionButtonClick: () -> Unit,
) {
  Markdown(
    tierBlockedReason,
    Modifier.testTag("SwitchGcpAccountPromptContent.Intro"),
    false,
    markdownStyling = JewelTheme.markdownStyling,
    onUrlClick = { url ->
      BrowserUtil.browse(url)
    }
  )

  Spacer(Modifier.widthIn(min = 8.dp))
  // This button runs onActionButtonClick, not the project-selection callback.
  OutlinedButton(
    onClick = onActionButtonClick,
    modifier = Modifier.testTag("chat.onboarding.authentication.authButton")
  ) {
    Text(actionButtonText)
  }
  Row(verticalAlignment = Alignment.CenterVertically) {
    Markdown(
      markdown = SmlIjBundle.message("aipligin.onboarding.gcpProject.intro.selectProject.subtext.markdown"),
      modifier = Modifier.testTag("SwitchGcpAccountPromptContent.Footer"),
      markdownStyling = JewelTheme.markdownStyling,
      // Any link in the footer opens the project selection instead of a browser
      onUrlClick = {
        onSelectProjectClick()
      }
    )
  }

}

/**
 * Message-only prompt with no buttons. Links in it open in the system browser.
 */
@Composable
fun AccessRestrictedContent(
  message: String,
  learnMoreLinkText: String? = null,
  learnMoreUrl: String? = null,
) {
  val finalMessage = if (!learnMoreLinkText.isNullOrBlank() && !learnMoreUrl.isNullOrBlank()) {
    "$message [$learnMoreLinkText]($learnMoreUrl)"
  } else {
    message
  }

  Markdown(
    finalMessage,
    Modifier.testTag("AccessRestrictedContent.Message"),
    false,
    markdownStyling = JewelTheme.markdownStyling,
    onUrlClick = { url -> BrowserUtil.browse(url) },
  )
}

/**
 * Shows the message above two side-by-side buttons: the caller-labelled action and a
 * change-account button wired to onSignOutClick.
 */
@Composable
fun AccountValidationPromptContent(
  message: String,
  actionButtonText: String,
  onActionButtonClick: () -> Unit,
  onSignOutClick: () -> Unit,
  learnMoreLinkText: String? = null,
  learnMoreUrl: String? = null,
) {
  val finalMessage = if (!learnMoreLinkText.isNullOrBlank() && !learnMoreUrl.isNullOrBlank()) {
    "$message [$learnMoreLinkText]($learnMoreUrl)"
  } else {
    message
  }

  Markdown(
    finalMessage,
    Modifier.testTag("AccountValidationPromptContent.Intro"),
    false,
    markdownStyling = JewelTheme.markdownStyling,
    onUrlClick = { url -> BrowserUtil.browse(url) },
  )

  // The 16 dp gap separates the message from the button row; the buttons themselves are 8 dp
  // apart.
  Spacer(Modifier.height(16.dp))
  Row(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    OutlinedButton(
      onClick = onActionButtonClick,
      modifier = Modifier.testTag("AccountValidationPromptContent.ValidateButton")
    ) {
      Text(actionButtonText)
    }
    OutlinedButton(
      onClick = onSignOutClick,
      modifier = Modifier.testTag("AccountValidationPromptContent.SignOutButton")
    ) {
      Text(SmlIjBundle.message("aiplugin.onboarding.gcpProject.validationPrompt.changeAccount.button"))
    }
  }
}
