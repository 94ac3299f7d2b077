/*
 * Renders the trajectory panel by picking a screen from the current TrajectoryUiState: a centered
 * spinner while initializing, the onboarding, context-approval or locked screens, or the
 * conversation timeline. The timeline stacks a top bar, the conversation content, any banners, the
 * query box and a footer row with the tier badge and context usage. Every user action leaves as a
 * TrajectoryEvent through the one onEvent callback. Two launched effects tie side effects to the
 * selected conversation: they focus the query box and report the conversation as presented once
 * generation stops.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.components.BotCircularProgressIndicator
import com.google.studiobot.ui.querybox.QueryBox
import com.google.studiobot.ui.querybox.QueryBoxEvent

@Composable
fun TrajectoryUi(
  state: TrajectoryUiState,
  toolPresenterStore: ToolPresenterStore,
  onEvent: (TrajectoryEvent) -> Unit,
  changesDrawer: @Composable (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Each branch passes the caller's modifier on, so whichever screen is chosen fills the same slot
  // in the parent layout.
  when (state) {
    is TrajectoryUiState.Initializing -> {
      Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
      ) {
        BotCircularProgressIndicator()
      }
    }

    is TrajectoryUiState.Timeline -> {
      Timeline(
        state = state,
        toolPresenterStore = toolPresenterStore,
        onEvent = onEvent,
        modifier = modifier,
        changesDrawer = changesDrawer,
      )
    }

    is TrajectoryUiState.Onboarding -> {
      OnboardingScreen(
        onboardingUiState = state.onboardingUiState,
        onEvent = onEvent,
        modifier = modifier,
      )
    }

    is TrajectoryUiState.ContextApproval -> {
      ContextApprovalScreen(
        state = state,
        onEvent = onEvent,
        modifier = modifier,
      )
    }

    is TrajectoryUiState.ConversationStoreLocked -> {
      LockedScreen(
        onEvent = onEvent,
        modifier = modifier,
      )
    }
  }
}

@Composable
private fun Timeline(
  state: TrajectoryUiState.Timeline,
  toolPresenterStore: ToolPresenterStore,
  onEvent: (TrajectoryEvent) -> Unit,
  changesDrawer: @Composable (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Request focus whenever the selected conversation changes
  val focusRequester = remember { FocusRequester() }
  val conversationId = state.timelineState.selectedConversationId
  // Keyed on the selected id, so the effect restarts and requests focus again each time the
  // selection changes, including to or from null. The same focusRequester is handed to QueryBox
  // below, which puts focus on the query box.
  LaunchedEffect(conversationId) {
    focusRequester.requestFocus()
  }

  // Report the conversation as presented once it is not generating
  val isGenerating = state.timelineState.isGenerating
  // The effect exists only while a conversation is selected, so a null id never sends
  // ConversationPresented.
  if (conversationId != null) {
    // Keyed on both values. For example, when isGenerating goes from true to false for
    // conversation "a", the effect relaunches and sends ConversationPresented("a"). Relaunches
    // while generating send nothing, and switching to another conversation while idle sends one
    // event for the new id.
    LaunchedEffect(conversationId, isGenerating) {
      if (!isGenerating) {
        onEvent(TrajectoryEvent.ConversationPresented(conversationId))
      }
    }
  }

  Column(
    modifier = modifier
      .fillMaxSize()
      .testTag("trajectory.timeline"),
  ) {
    TopBar(
      state = state.topBarState,
      onEvent = onEvent,
    )

    // weight(1f) gives the content whatever height is left after the top bar, banners, query box,
    // footer and spacer, so those stay pinned below it.
    Content(
      state = state,
      toolPresenterStore = toolPresenterStore,
      onSendSuggestedQuery = { onEvent(TrajectoryEvent.SubmitQuery(it)) },
      onEvent = onEvent,
      modifier = Modifier.weight(1f),
    )

    // One Banner per entry, in list order, each capped at the timeline width and centered; an
    // empty list adds nothing.
    state.banners.forEach { banner ->
      Banner(
        banner = banner,
        onEvent = onEvent,
        modifier = Modifier
          .widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
          .fillMaxWidth()
          .align(Alignment.CenterHorizontally)
          .padding(StudioBotComposeUi.Timeline.QueryBox.padding),
      )
    }

    QueryBox(
      queryBoxState = state.queryBoxState,
      focusRequester = focusRequester,
      onSubmit = { onEvent(TrajectoryEvent.SubmitQuery()) },
      onStopClick = { onEvent(TrajectoryEvent.StopGeneration) }.takeIf { state.timelineState.isGenerating },
      onAddImageClick = { onEvent(TrajectoryEvent.QueryBox(QueryBoxEvent.Attach)) },
      modelPickerState = state.modelPickerState,
      onModelSelected = { onEvent(TrajectoryEvent.ModelPicker(it)) },
      onEvent = { onEvent(TrajectoryEvent.QueryBox(it)) },
      onCompletionPopupEvent = { onEvent(TrajectoryEvent.CompletionPopup(it)) },
      onChangesDrawerClick = { state.timelineState.selectedConversationId?.let { changesDrawer(it) } },
      modifier = Modifier
        .widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
        .align(Alignment.CenterHorizontally)
        .padding(StudioBotComposeUi.Timeline.QueryBox.padding),
      isEnabled = state.isEnabled,
    )

    Row(
      modifier = Modifier
        .widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
        .align(Alignment.CenterHorizontally)
        .heightIn(min = 18.dp)
        .padding(horizontal = 12.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The weighted box takes all spare width, which pushes the context usage display to the end
      // of the row.
      Box(
        modifier = Modifier.weight(1f),
        contentAlignment = Alignment.TopStart,
      ) {
        TierBadgeTooltip(state = state.tierBadgeUiState, onEvent = onEvent)
      }

      ContextUsageDisplayContainer(
        state = state.contextUsageState,
        onCompressNow = { onEvent(TrajectoryEvent.Compress) },
      )
    }

    Spacer(modifier = Modifier.height(8.dp))
  }
}
