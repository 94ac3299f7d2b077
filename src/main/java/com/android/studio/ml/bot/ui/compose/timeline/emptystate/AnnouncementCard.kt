/*
 * Renders a dismissible announcement banner that fades in or out as its visibility state changes.
 * A transition on the caller's TransitionState drives an alpha value applied to the banner, whose
 * body shows the announcement markdown and passes link clicks to the information's handler.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag

import com.android.studio.ml.AnnouncementCardInformation
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags

import icons.SmlIconsCompose

import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InlineInformationBanner

@Composable
fun AnnouncementCard(
  information: AnnouncementCardInformation,
  visibilityState: TransitionState<Boolean>,
  delay: Int,
  onDismiss: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Following the caller's state lets the caller start the fade by changing that state's target.
  val transition = rememberTransition(visibilityState, label = "announcementCardTransition")
  val fadeInAnimation by
    transition.animateFloat(
      transitionSpec = { tween(200, delay, easing = LinearEasing) },
      label = "FloatAnimation",
    ) {
      // Only alpha changes, so the hidden card still takes layout space.
      if (it) 1f else 0f
    }

  // The dismiss action only calls onDismiss, so hiding the card is left to the caller.
  InlineInformationBanner(
    title = information.title,
    icon = information.icon?.let { { Icon(key = it, contentDescription = null) } },
    iconActions = {
      iconAction(
        icon = SmlIconsCompose.dismiss,
        contentDescription = SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
        onClick = onDismiss,
      )
    },
    modifier = modifier.alpha(fadeInAnimation).testTag(LayoutTags.Timeline.Content.EmptyState.announcementCard.root),
  ) {
    Markdown(
      information.markdown,
      modifier = Modifier.testTag(LayoutTags.Timeline.Content.EmptyState.announcementCard.markdown),
      onUrlClick = information.onUrlClick,
    )
  }

}
