/*
 * Shows a dismissible information banner with tips rendered from markdown and a link that opens a
 * settings page, fading in or out as a caller-owned boolean transition state changes. The card
 * only reads visibilityState and passes onDismiss to the close button, so hiding or removing the
 * card is up to the caller.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.core.ExperimentalTransitionApi
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TipsCardInformation
import com.android.studio.ml.bot.configuration.StudioBotConfigurable
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.intellij.openapi.options.ShowSettingsUtil
import icons.SmlIconsCompose
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.InformationInlineBanner
import org.jetbrains.jewel.ui.component.Link

@OptIn(ExperimentalTransitionApi::class)
@Composable
fun TipsCard(
  tipsCardInformation: TipsCardInformation,
  visibilityState: TransitionState<Boolean>,
  delay: Int,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
  onDismiss: () -> Unit,
) {
  // The transition follows the caller's state, so changing that state's target between true and
  // false starts the fade in either direction.
  val tipsCardTransition = rememberTransition(visibilityState, label = "tipsCardTransition")
  // Alpha moves linearly between 0 and 1 over 200 ms, after waiting `delay` ms; with delay 300, a
  // card whose target turns true is fully opaque 500 ms later, and the same wait also applies
  // before fading out.
  val alpha by tipsCardTransition.animateFloat({ tween(200, delay, easing = LinearEasing) }, label = "FloatAnimation") { if (it) 1f else 0f }
  // Alpha only changes opacity, so a fully faded card still takes up its layout space.
  InformationInlineBanner(modifier = modifier.alpha(alpha).testTag(LayoutTags.Timeline.Content.EmptyState.tipsCard.root),
                          title = SmlBundle.message("sml.studiobot.timeline.emptyState.tipsCard.title"),
                          icon = null,
                          actions = {
                          IconActionButton(
                            SmlIconsCompose.Dismiss,
                            SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
                            onClick = onDismiss,
                            iconClass = SmlIconsCompose.Dismiss.iconClass
                          )
                        }) {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start
    ) {
      // Link clicks inside the markdown are handed to the callback carried by tipsCardInformation.
      Markdown(tipsCardInformation.markdown, modifier = Modifier.testTag(LayoutTags.Timeline.Content.EmptyState.tipsCard.markdown), onUrlClick = tipsCardInformation.onUrlClick)

      // Opens the settings dialog for the project held by projectProvider, on the page given by
      // StudioBotConfigurable.
      Link("Go to Settings", onClick = {
        ShowSettingsUtil.getInstance().showSettingsDialog(projectProvider.project, StudioBotConfigurable::class.java)
      })
    }
  }
}
