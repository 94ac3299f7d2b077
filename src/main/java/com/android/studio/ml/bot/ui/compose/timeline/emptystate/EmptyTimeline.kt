/*
 * Renders the chat timeline's empty state. The upper column holds, in order, the release-channel
 * chip (or a spacer), the greeting and the optional announcement, tips, welcome and empty-state
 * banners, with a fading scrim painted over its lower edge. The lower column holds the
 * sample-prompt title and the suggested queries. Every animated element builds its own transition
 * from the one shared visibilityState and fades in after its own delay, so the items appear one
 * after another. Dismissed cards are hidden in three ways: the announcement card and welcome
 * message use local remembered flags, and the tips card follows the appSettings flow.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition

import com.android.studio.ml.AnnouncementCardInformation
import com.android.studio.ml.ChatWelcomeInformation
import com.android.studio.ml.EmptyStateMessage
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TipsCardInformation
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.customHeader

import icons.SmlIconsCompose

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.chipStyle
import org.jetbrains.jewel.ui.typography

/**
 * The upper column takes all spare height through weight(1f), so the bottom section stays at its
 * natural height and is pinned to the bottom. Changing visibilityState's target starts every
 * element's fade together, and each element's delay decides when it actually appears.
 */
@Composable
internal fun EmptyTimeline(
  userName: String?,
  secondLineGreeting: String,
  sampleQueries: List<String>,
  sampleQueriesEnabled: Boolean,
  welcomeInformation: ChatWelcomeInformation?,
  tipsCardInformation: TipsCardInformation?,
  announcementCardInformation: AnnouncementCardInformation?,
  visibilityState: TransitionState<Boolean>,
  onSendSuggestedQuery: ((String) -> Unit)?,
  responseMode: ResponseMode,
  projectProvider: ProjectProvider,
  emptyStateMessage: EmptyStateMessage?,
  releaseChannel: String?,
  studioBotFlags: StudioBotFlags,
  appSettings: StudioBotAppSettings,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier.fillMaxSize().testTag("chat.timeline.content.emptyState.root"),
  ) {
    // The scrim is painted in the tool window background colour, so it blends into that
    // background.
    val scrimColor = JewelTheme.globalColors.toolwindowBackground
    val density = LocalDensity.current
    // The height is converted to pixels because drawRect works in pixels. For example, 32dp at
    // density 2 gives 64px.
    val scrimHeight = with(density) { 32.dp.toPx() }

    // The first element of the empty screen is delayed, and the rest of the elements
    // are delayed more so that they gradually appear.
    val baseDelay = 350

    Column(
      modifier =
        Modifier.fillMaxWidth()
          .weight(1f)
          .drawWithContent {
            // The content is drawn first so the rectangle paints over it. The gradient runs from
            // transparent to the background colour across the last scrimHeight pixels, so content
            // reaching the bottom edge fades out above the bottom section.
            drawContent()
            drawRect(
              brush =
                Brush.verticalGradient(
                  colors = listOf(scrimColor.copy(alpha = 0f), scrimColor),
                  startY = size.height - scrimHeight,
                  endY = size.height,
                ),
              topLeft = Offset(0f, size.height - scrimHeight),
              size = Size(size.width, scrimHeight),
            )
          }
          .padding(start = 28.dp, top = 40.dp, end = 28.dp),
    ) {
      // Channel information
      // if the value is null or empty simply add a spacer to shift down the Greeting
      // the same way as showing the chip does
      if (releaseChannel.isNullOrBlank()) {
        Spacer(Modifier.height(40.dp))
      } else {
        // releaseChannel is a non-null String here because isNullOrBlank returned false.
        Text(
          text = releaseChannel,
          modifier =
            Modifier.border(
                width = 1.dp,
                color = JewelTheme.chipStyle.colors.border,
                shape = RoundedCornerShape(4.dp),
              )
              .padding(horizontal = 8.dp, vertical = 4.dp),
          fontWeight = FontWeight.SemiBold,
          style = JewelTheme.typography.medium,
        )
        Spacer(Modifier.height(12.dp))
      }

      // Greeting
      Greeting(
        userName,
        JewelTheme.typography.customHeader(36.sp),
        secondLineGreeting,
        JewelTheme.typography.customHeader(24.sp),
        visibilityState = visibilityState,
        isPersonalizedGreetingDisabled = studioBotFlags.isPersonalizedGreetingDisabled(),
      )
      Spacer(Modifier.height(64.dp))

      // Announcement Card
      var showAnnouncementCard by remember {
        // The initial value is computed only on first composition. A later change to
        // announcementCardInformation does not reset this flag, so a dismissed card stays hidden
        // for as long as this composition lives.
        mutableStateOf(announcementCardInformation != null)
      }
      if (announcementCardInformation != null && showAnnouncementCard) {
        // The null check also smart-casts announcementCardInformation. Dismissing first notifies
        // the information's own onDismiss and then hides the card locally.
        AnnouncementCard(
          information = announcementCardInformation,
          visibilityState = visibilityState,
          delay = 330,
          onDismiss = {
            announcementCardInformation.onDismiss.invoke()
            showAnnouncementCard = false
          },
          modifier = Modifier.widthIn(max = 600.dp),
        )
        Spacer(Modifier.height(32.dp))
      }

      // Tips Card
      val showTipsCard by appSettings.isTipsCardVisible.collectAsState()
      // All three conditions must hold. Dismissal goes through appSettings instead of local state,
      // so visibility follows the isTipsCardVisible flow collected above.
      if (
        tipsCardInformation != null && showTipsCard && studioBotFlags.isTipsCardEnabled()
      ) {
        TipsCard(
          tipsCardInformation,
          visibilityState = visibilityState,
          delay = 350,
          projectProvider = projectProvider,
          modifier = Modifier.widthIn(max = 600.dp),
          onDismiss = { appSettings.hideTipsCard() },
        )
        Spacer(Modifier.height(64.dp))
      }

      // Information Message
      var showMessage by remember { mutableStateOf(true) }
      // The delay is baseDelay plus 100 per sample query plus 300. With 3 queries that is 350 +
      // 300 + 300 = 950 ms. The remembered showMessage flag starts as true again whenever this
      // code re-enters composition.
      if (welcomeInformation != null && showMessage) {
        InformationMessage(
          welcomeInformation = welcomeInformation,
          visibilityState = visibilityState,
          delay = baseDelay + 100 * sampleQueries.size + 300,
          onDismiss = { showMessage = false },
        )
      }

      // Empty state message banner
      if (emptyStateMessage != null && responseMode == ResponseMode.Agent) {
        // The banner is shown only in Agent mode. It uses the same delay formula as the
        // information message, so both fade in at the same moment.
        val emptyStateMessageDelay = baseDelay + 100 * sampleQueries.size + 300
        EmptyStateMessageBanner(
          emptyStateMessage = emptyStateMessage,
          projectProvider = projectProvider,
          visibilityState = visibilityState,
          delay = emptyStateMessageDelay,
          modifier = Modifier.widthIn(max = 600.dp),
        )
      }
    }

    // Bottom Section with title and sample queries
    Column(
      modifier =
        Modifier.fillMaxWidth()
          .padding(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 20.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // The title fades from 0 to 1 over 200 ms, starting after baseDelay (350 ms), with linear
      // easing.
      val transition =
        rememberTransition(visibilityState, label = "samplePromptsTitleTransition")
      val alpha by
        transition.animateFloat(
          transitionSpec = { tween(200, baseDelay, LinearEasing) },
          label = "FloatAnimation",
        ) { isVisible ->
          if (isVisible) 1f else 0f
        }

      Text(
        text =
          SmlBundle.message("sml.studiobot.timeline.emptyState.samplePrompts.title"),
        modifier = Modifier.alpha(alpha),
        style = JewelTheme.typography.h4TextStyle,
      )

      // SuggestedQueries gets null either when there is no callback or when sampleQueriesEnabled
      // is false. Otherwise it gets a lambda that forwards each query to the callback.
      SuggestedQueries(
        prompts = sampleQueries,
        visibilityState = visibilityState,
        baseDelay = baseDelay,
        responseMode = responseMode,
        onSendSuggestedQuery =
          onSendSuggestedQuery?.let { callback ->
            val onQuery: (String) -> Unit = { query -> callback(query) }
            onQuery.takeIf { sampleQueriesEnabled }
          },
      )
    }
  }
}

/**
 * Shows the welcome information as a dismissible banner. Its opacity is driven by its own
 * transition on the shared visibilityState. The tween has no direction check, so the same 200 ms
 * fade and the same delay apply both when showing and when hiding.
 */
@Composable
internal fun InformationMessage(
  welcomeInformation: ChatWelcomeInformation,
  visibilityState: TransitionState<Boolean>,
  delay: Int,
  onDismiss: () -> Unit,
) {
  val transition = rememberTransition(visibilityState, label = "informationMessageTransition")
  val alpha by
    transition.animateFloat(
      transitionSpec = { tween(200, delay, LinearEasing) },
      label = "FloatAnimation",
    ) { isVisible ->
      if (isVisible) 1f else 0f
    }

  // The dismiss icon only calls onDismiss. The caller decides whether the banner goes away; here
  // it does so by flipping showMessage.
  InlineInformationBanner(
    modifier =
      Modifier.alpha(alpha)
        .testTag(LayoutTags.Timeline.Content.EmptyState.informationMessage.root),
    iconActions = {
      iconAction(
        icon = SmlIconsCompose.dismiss,
        contentDescription =
          SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
        onClick = onDismiss,
      )
    },
  ) {
    // Link clicks are passed to welcomeInformation.onUrlClick unchanged.
    Markdown(
      markdown = welcomeInformation.markdown,
      modifier =
        Modifier.testTag(
          LayoutTags.Timeline.Content.EmptyState.informationMessage.markdown
        ),
      onUrlClick = welcomeInformation.onUrlClick,
    )
  }
}

/**
 * Shows the empty-state message with an information icon and no dismiss action. It stays visible
 * as long as the caller keeps passing a non-null message in Agent mode. The fade works like
 * InformationMessage: 200 ms, linear, after the given delay.
 */
@Composable
private fun EmptyStateMessageBanner(
  emptyStateMessage: EmptyStateMessage,
  projectProvider: ProjectProvider,
  visibilityState: TransitionState<Boolean>,
  delay: Int,
  modifier: Modifier = Modifier,
) {
  val transition = rememberTransition(visibilityState, "emptyStateMessageBannerTransition")

  val alpha by
    transition.animateFloat(
      transitionSpec = { tween(durationMillis = 200, delayMillis = delay, easing = LinearEasing) },
      label = "FloatAnimation",
    ) { isVisible ->
      if (isVisible) 1f else 0f
    }

  InlineInformationBanner(
    modifier = modifier.alpha(alpha).testTag(LayoutTags.Timeline.Content.EmptyState.emptyStateBanner.root),
    icon = { Icon(key = AllIconsKeys.General.Information, contentDescription = null) },
  ) {
    // projectProvider.project is read inside the lambda, so the project is looked up when a link
    // is clicked, not when the banner is composed.
    Markdown(
      markdown = emptyStateMessage.markdown,
      modifier = Modifier.testTag(LayoutTags.Timeline.Content.EmptyState.emptyStateBanner.markdown),
      onUrlClick = { url -> emptyStateMessage.onUrlClick(projectProvider.project, url) },
    )
  }
}
