/*
 * Renders the third onboarding page, where the user chooses how project context is shared: a
 * greeting sits above a bordered box that holds the choices. The page keeps no mode of its own.
 * The selected ContextSharingMode comes in from the caller, and each control reports a new mode
 * through onSelectedModeChange, so the caller must pass the updated mode back before the radio
 * buttons move. ContextSharingChoices maps two radio buttons and one checkbox onto three modes:
 * AlwaysShare, AskPerProject and NeverShare. Its only local state is the checkbox, which chooses
 * between the two sharing modes.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.aida

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.ui.compose.customHeader
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.Greeting
import com.android.tools.adtui.compose.InfoMarkdown

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.radioButtonStyle
import org.jetbrains.jewel.ui.typography

@Composable
fun SimplifiedOnboardingPage3(
  userName: String?,
  /** Currently selected context sharing mode. */
  contextSharingMode: ContextSharingMode,
  onUrlClick: (String) -> Unit,
  /** Called when the user picks a different context sharing mode. */
  onSelectedModeChange: (ContextSharingMode) -> Unit,
  modifier: Modifier = Modifier,
) {
  Box(modifier.fillMaxWidth().padding(40.dp)) {
    // The content column is clamped to 300–500dp wide and pinned top-center inside the box's 40dp
    // padding.
    Column(Modifier.widthIn(min = 300.dp, max = 500.dp).align(Alignment.TopCenter)) {
      // Created with initial state true and remembered, so the same transition state instance
      // survives recomposition.
      val visibleState = remember { MutableTransitionState(true) }
      Greeting(
        userName,
        JewelTheme.typography.customHeader(36.sp), // header
        SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step3.greeting.secondLine"),
        JewelTheme.typography.customHeader(24.sp), // subHeader
        visibleState,
      )

      Spacer(modifier = Modifier.height(45.dp))

      OnboardingBox(
        Modifier.align(Alignment.CenterHorizontally).widthIn(min = 300.dp, max = 500.dp),
        CornerSize(8.dp),
      ) {
        Column {
          Text(
            text = SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step3.context.title"),
            style = JewelTheme.typography.h3TextStyle,
            modifier = Modifier.testTag("chat.onboarding.aida.simplified.page3.boxTitle"),
          )

          Spacer(Modifier.height(22.dp))
          // The blurb's format argument is the first-party branding's settings menu text, and link
          // clicks are forwarded to onUrlClick.
          Markdown(
            SmlBundle.message(
              "sml.studiobot.onboarding.aida.simplified.step3.context.blurb.markdown",
              DefaultBrandingProviderFactory.forFirstParty().settingsMenuText,
            ),
            Modifier.testTag("chat.onboarding.aida.simplified.page3.boxBlurb"),
            onUrlClick = onUrlClick,
          )

          Spacer(Modifier.height(24.dp))

          ContextSharingChoices(
            contextSharingMode,
            onSelectedModeChange,
            onUrlClick = onUrlClick,
          )
        }
      }

      Spacer(Modifier.height(20.dp))
    }
  }
}

@Composable
private fun ContextSharingChoices(
  contextSharingMode: ContextSharingMode,
  onSelectionChange: (ContextSharingMode) -> Unit,
  onUrlClick: (String) -> Unit = {},
) {
  Column(modifier = Modifier.padding(vertical = 8.dp)) {
    // Seeded only on first composition, true only when the incoming mode is AlwaysShare. The
    // remember has no key, so a later mode passed in from outside does not reset it. For example,
    // entering with NeverShare starts the box unchecked.
    var isDontAskAgainChecked by
      remember {
        mutableStateOf(contextSharingMode == ContextSharingMode.AlwaysShare)
      }
    // This button shows as selected for either sharing mode. A click reports AlwaysShare when the
    // checkbox is ticked and AskPerProject otherwise, so reselecting it after NeverShare brings
    // back the earlier checkbox choice.
    RadioButtonRow(
      text =
        SmlBundle.message(
          "sml.studiobot.onboarding.aida.simplified.step3.context.allowContext.radiobutton.text"
        ),
      selected =
        (contextSharingMode == ContextSharingMode.AlwaysShare ||
          contextSharingMode == ContextSharingMode.AskPerProject),
      onClick = { if (isDontAskAgainChecked) onSelectionChange(ContextSharingMode.AlwaysShare) else onSelectionChange(ContextSharingMode.AskPerProject) },
      modifier = Modifier.testTag("chat.onboarding.aida.simplified.page3.allowContextRadioButton")
    )

    Spacer(modifier = Modifier.height(8.dp))

    // The indent equals the radio icon width plus its gap to the label, so the info text and
    // checkbox line up with the radio button's label text.
    val spaceBeforeText: Dp =
      JewelTheme.radioButtonStyle.metrics.radioButtonSize.width +
        JewelTheme.radioButtonStyle.metrics.iconContentGap

    InfoMarkdown(
      SmlBundle.message(
        "sml.studiobot.onboarding.aida.simplified.step3.context.allowContext.info.markdown"
      ),
      modifier =
        Modifier.padding(start = spaceBeforeText)
          .testTag("chat.onboarding.aida.simplified.page3.allowContextInfo"),
      onUrlClick = onUrlClick,
    )

    Spacer(modifier = Modifier.height(8.dp))

    // The handler stores the new checked value before reporting the mode derived from it. For
    // example, ticking the box while in AskPerProject reports AlwaysShare, and unticking reports
    // AskPerProject. The checkbox is enabled only while a sharing mode is selected, so under
    // NeverShare it keeps its value but cannot be toggled.
    CheckboxRow(
      text =
        SmlBundle.message(
          "sml.studiobot.onboarding.aida.simplified.step3.context.allowContext.dontAskAgain.text"
        ),
      checked = isDontAskAgainChecked,
      onCheckedChange = {
        isDontAskAgainChecked = it
        if (isDontAskAgainChecked) onSelectionChange(ContextSharingMode.AlwaysShare) else onSelectionChange(ContextSharingMode.AskPerProject)
      },
      modifier =
        Modifier.padding(start = spaceBeforeText).testTag("chat.onboarding.aida.simplified.page3.dontAskAgainCheckBox"),
      enabled = (contextSharingMode == ContextSharingMode.AlwaysShare ||
        contextSharingMode == ContextSharingMode.AskPerProject)
    )

    Spacer(modifier = Modifier.height(24.dp))

    // Choosing this reports NeverShare whatever the checkbox holds. The checkbox value is kept,
    // and the first radio button reads it again when the user switches back.
    RadioButtonRow(
      text =
        SmlBundle.message(
          "sml.studiobot.onboarding.aida.simplified.step3.context.noContext.radiobutton.text"
        ),
      selected = (contextSharingMode == ContextSharingMode.NeverShare),
      onClick = { onSelectionChange(ContextSharingMode.NeverShare) },
      modifier =
        Modifier.testTag("chat.onboarding.aida.simplified.page3.noContextRadioButton"),
    )

    Spacer(modifier = Modifier.height(8.dp))

    // Plain info text with no link handling, indented to match the label above.
    InfoText(
      SmlBundle.message(
        "sml.studiobot.onboarding.aida.simplified.step3.context.noContext.info.text"
      ),
      modifier =
        Modifier.padding(start = spaceBeforeText).testTag("chat.onboarding.aida.simplified.page3.noContextInfo"),
    )
  }
}
