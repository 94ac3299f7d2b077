/*
 * Renders one onboarding page as a composable: a width-bounded column shows an animated greeting,
 * then a rounded box with a privacy title and two Markdown blurbs taken from the message bundle.
 * The caller supplies the user name, the provider whose application name goes into the second
 * blurb, and the handler for links clicked in the first blurb. The only remembered state is the
 * greeting's transition state.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.aida

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.customHeader
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.Greeting
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

/**
 * Second page of the simplified onboarding flow: a greeting followed by a box with the privacy
 * notice.
 */
@Composable
fun SimplifiedOnboardingPage2(
  userName: String?,
  appNameProvider: ApplicationNameProvider,
  onUrlClick: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The box fills the available width inside 40dp of padding; the column below overrides the box's
  // TopStart alignment with TopCenter, so the content sits centered at the top.
  Box(
    modifier = modifier.fillMaxWidth().padding(40.dp),
    contentAlignment = Alignment.TopStart) {
      // The width stays between 300 and 500dp, within what the parent allows, so the text does not
      // stretch across wide windows.
      Column(
          modifier =
            Modifier
              .widthIn(min = 300.dp, max = 500.dp)
              .align(Alignment.TopCenter),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start) {
            // Remembered so recomposition does not recreate it; it is built with true as its
            // initial state.
            val showAnimation = remember { MutableTransitionState(true) }

            // The first line uses a 36sp header and the bundle's second line a 24sp header; a null
            // userName is passed to Greeting as is.
            Greeting(
              userName,
              customHeader(JewelTheme.typography, 36.sp),
              SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step2.greeting.secondLine"),
              customHeader(JewelTheme.typography, 24.sp),
              showAnimation,
            )

            Spacer(Modifier.height(45.dp))

            // The box repeats the column's 300 to 500dp bounds and centers itself, overriding the
            // column's Start alignment for this child only.
            OnboardingBox(
              modifier = Modifier.align(Alignment.CenterHorizontally).widthIn(min = 300.dp, max = 500.dp),
              cornerSize = CornerSize(8.dp),
            ) {
              Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each text carries a test tag so UI tests can find the title and both blurbs.
                Text(
                  modifier = Modifier.testTag("chat.onboarding.aida.simplified.page2.boxTitle"),
                  text =
                    SmlBundle.message("sml.studiobot.onboarding.aida.simplified.step2.privacy.title"),
                  style = JewelTheme.typography.h3TextStyle,
                )
                Spacer(Modifier.height(22.dp))
                Markdown(
                  modifier = Modifier.testTag("chat.onboarding.aida.simplified.page2.boxBlurb1"),
                  markdown =
                    SmlBundle.message(
                      "sml.studiobot.onboarding.aida.simplified.step2.privacy.blurb1.markdown"
                    ),
                  onUrlClick = onUrlClick,
                )
                Spacer(Modifier.height(26.dp))
                // Unlike the first blurb, this one gets no onUrlClick; the application name fills
                // its message argument.
                Markdown(
                  modifier = Modifier.testTag("chat.onboarding.aida.simplified.page2.boxBlurb2"),
                  markdown =
                    SmlBundle.message(
                      "sml.studiobot.onboarding.aida.simplified.step2.privacy.blurb2.markdown",
                      appNameProvider.applicationName,
                    ),
                )
              }

            }

            // Leaves a 20dp gap below the box at the end of the column.
            Spacer(Modifier.height(20.dp))
          }
    }
}
