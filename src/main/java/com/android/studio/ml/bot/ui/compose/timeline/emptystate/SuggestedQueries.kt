/*
 * Renders suggested prompts as clickable buttons that slide and fade in one after another, styled
 * for the current response mode. SuggestedQueries picks the chat or agent column from
 * ResponseMode. Each column gives every prompt its own transition, driven by the shared
 * visibilityState and staggered by index, and wraps the prompt in a button composable. Each button
 * gets a ButtonState from rememberButtonState, which combines hover from onHover with press and
 * focus events from the button's interaction source, and maps that state to animated background,
 * border and content colors. A null onSendSuggestedQuery disables every button.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.EmptyState.SampleQuery
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.EmptyState.sampleQueryWithIndex
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Timeline.EmptyState.SampleChatQuery

import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.border
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.ui.component.ButtonState
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.focusOutline

const val AGENT_SUGGESTION_BUTTON_SIZE_DP = 220

/**
 * Stagger step in milliseconds, multiplied by list position, before each prompt starts animating.
 */
const val SUGGESTION_ANIMATION_DELAY_PER_ITEM = 100

@Composable
fun SuggestedQueries(
  prompts: List<String>,
  visibilityState: TransitionState<Boolean>,
  baseDelay: Int,
  responseMode: ResponseMode,
  onSendSuggestedQuery: ((String) -> Unit)?,
) {
  // Both branches pass the same arguments and differ only in the column and button styling they
  // use.
  when (responseMode) {
    ResponseMode.Chat -> {
      ShowSuggestedChatQueries(
        prompts = prompts,
        visibilityState = visibilityState,
        baseDelay = baseDelay,
        onSendSuggestedQuery = onSendSuggestedQuery,
      )
    }

    ResponseMode.Agent -> {
      ShowSuggestedAgentQueries(
        prompts = prompts,
        visibilityState = visibilityState,
        baseDelay = baseDelay,
        onSendSuggestedQuery = onSendSuggestedQuery,
      )
    }
  }
}

@Composable
private fun ShowSuggestedChatQueries(
  prompts: List<String>,
  visibilityState: TransitionState<Boolean>,
  baseDelay: Int,
  onSendSuggestedQuery: ((String) -> Unit)?,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier,
    verticalArrangement =
      Arrangement.spacedBy(SampleChatQuery.samplesGapHeight),
    horizontalAlignment = Alignment.Start,
  ) {
    // Each prompt gets its own transition, so items animate independently while all following the
    // one visibilityState target.
    prompts.forEachIndexed { index, query ->
      val tag = sampleQueryWithIndex(index)
      // The index is offset by one, so even the first item waits one step past baseDelay; with
      // baseDelay 200, items 0, 1 and 2 start at 300, 400 and 500 ms.
      val delay = (index + 1) * SUGGESTION_ANIMATION_DELAY_PER_ITEM + baseDelay

      val transition = rememberTransition(visibilityState, "query${index}Visibility")
      // Slides from 8 dp left of its place to 0 over 150 ms after the delay; hiding uses the same
      // spec back toward -8 dp.
      val offset by
        transition.animateDp(
          transitionSpec = { tween(150, delay) },
          label = "DpAnimation",
        ) {
          if (it) {
            0.dp
          } else {
            (-8).dp
          }
        }
      // The fade runs 120 ms linearly with the same delay, so it ends 30 ms before the slide.
      val alpha by
        transition.animateFloat(
          transitionSpec = { tween(120, delay, LinearEasing) },
          label = "FloatAnimation",
        ) {
          if (it) {
            1f
          } else {
            0f
          }
        }

      // Offset and alpha are applied ahead of the button's own modifiers, so background, border,
      // click area and text move and fade together.
      SuggestedChatQueryButton(
        text = query,
        tag = tag,
        onSendSuggestedQuery = onSendSuggestedQuery,
        modifier =
          Modifier
            .offset(x = offset)
            .alpha(alpha),
      )
    }
  }
}

@Composable
private fun ShowSuggestedAgentQueries(
  prompts: List<String>,
  visibilityState: TransitionState<Boolean>,
  baseDelay: Int,
  onSendSuggestedQuery: ((String) -> Unit)?,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier,
    verticalArrangement =
      Arrangement.spacedBy(SampleChatQuery.samplesGapHeight),
    horizontalAlignment = Alignment.Start,

    ) {
    // Uses the same staggered per-item timing as the chat column, so both modes enter identically.
    prompts.forEachIndexed { index, query ->
      val tag = sampleQueryWithIndex(index)
      val delay = (index + 1) * SUGGESTION_ANIMATION_DELAY_PER_ITEM + baseDelay

      val transition = rememberTransition(visibilityState, "query${index}Visibility")
      val offset by
      transition.animateDp(
        transitionSpec = { tween(150, delay) },
        label = "DpAnimation",
      ) {
        if (it) {
          0.dp
        } else {
          (-8).dp
        }
      }
      val alpha by
      transition.animateFloat(
        transitionSpec = { tween(120, delay, LinearEasing) },
        label = "FloatAnimation",
      ) {
        if (it) {
          1f
        } else {
          0f
        }
      }

      SuggestedAgentQueryButton(
        text = query,
        tag = tag,
        onSendSuggestedQuery = onSendSuggestedQuery,
        modifier =
          Modifier
            .offset(x = offset)
            .alpha(alpha),
      )
    }
  }
}

@Composable
private fun SuggestedChatQueryButton(
  text: String,
  tag: SampleQuery,
  onSendSuggestedQuery: ((String) -> Unit)?,
  modifier: Modifier = Modifier,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
  // Hover comes from the onHover modifier below, not from the interaction source, and is passed
  // into rememberButtonState as plain state.
  var isHovered by remember { mutableStateOf(false) }
  // The button counts as enabled only when a send callback exists.
  val state by rememberButtonState(enabled = onSendSuggestedQuery != null, isHovered, interactionSource)
  val backgroundColor by SampleChatQuery.backgroundFor(state)
  // Changes in hover, press, focus or enabled state fade between colors instead of switching
  // instantly.
  val animatedBackgroundColor by animateColorAsState(backgroundColor)
  val borderColor by SampleChatQuery.borderFor(state)
  val animatedBorderColor by animateColorAsState(borderColor)
  // All corners are 12 dp except a 2 dp top-start corner.
  val buttonShape = RoundedCornerShape(
    topStart = 2.dp,
    topEnd = 12.dp,
    bottomEnd = 12.dp,
    bottomStart = 12.dp,
  )
  var modifier = modifier
  modifier = modifier.background(color = animatedBackgroundColor, shape = buttonShape)
  // While focused, the inner border is left out so it is not layered with the focus outline drawn
  // from the same state.
  if (!state.isFocused) {
    modifier =
      modifier.border(
        Stroke.Alignment.Inside,
        SampleChatQuery.borderWidth,
        animatedBorderColor,
        buttonShape,
      )
  }
  // Clicking is disabled when the callback is null, so onClick only runs with a non-null callback
  // and the error branch is not reached. With indication null, press feedback shows only through
  // the state colors, which read the same interaction source.
  modifier =
    modifier.clickable(
      interactionSource = interactionSource,
      indication = null,
      enabled = onSendSuggestedQuery != null,
      role = Role.Button,
      onClick = {
        onSendSuggestedQuery?.invoke(text) ?: error("Unreachable")
      },
    )
  modifier = modifier.onHover { isHovered = it }

  Row(
    modifier = modifier.focusOutline(state, buttonShape, Stroke.Alignment.Center).padding(SampleChatQuery.padding).testTag(tag.root),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    val contentColor by SampleChatQuery.contentFor(state)
    Text(
      text = text,
      modifier = Modifier.weight(1f, fill = false).testTag(tag.queryText),
      color = contentColor,
    )
  }
}

@Composable
private fun SuggestedAgentQueryButton(
  text: String,
  tag: SampleQuery,
  onSendSuggestedQuery: ((String) -> Unit)?,
  modifier: Modifier = Modifier,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
  var isHovered by remember { mutableStateOf(false) }
  val state by rememberButtonState(enabled = onSendSuggestedQuery != null, isHovered, interactionSource)
  val backgroundColor by SampleAgentQuery.backgroundFor(state)
  val animatedBackgroundColor by animateColorAsState(backgroundColor)
  val borderColor by SampleAgentQuery.borderFor(state)
  val animatedBorderColor by animateColorAsState(borderColor)
  // One uniform corner radius from SampleAgentQuery, unlike the asymmetric chat shape.
  val buttonShape = RoundedCornerShape(SampleAgentQuery.cornerSize)
  var modifier = modifier
  modifier = modifier.background(color = animatedBackgroundColor, shape = buttonShape)
  // While focused, the inner border is left out so the focus outline stands alone.
  if (!state.isFocused) {
    modifier =
      modifier.border(
        Stroke.Alignment.Inside,
        SampleChatQuery.borderWidth,
        animatedBorderColor,
        buttonShape,
      )
  }
  // Disabled when the callback is null, so onClick only fires when the callback exists.
  modifier =
    modifier.clickable(
      interactionSource = interactionSource,
      indication = null,
      enabled = onSendSuggestedQuery != null,
      role = Role.Button,
      onClick = {
        onSendSuggestedQuery?.invoke(text) ?: error("Unreachable")
      },
    )
  modifier = modifier.onHover { isHovered = it }

  Row(
    modifier = modifier.focusOutline(state, buttonShape, Stroke.Alignment.Center).padding(SampleChatQuery.padding).testTag(tag.root),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    val contentColor by SampleChatQuery.contentFor(state)
    Text(
      text = text,
      modifier = Modifier.weight(1f, fill = false).testTag(tag.queryText),
      color = contentColor,
    )
  }
}

/** Keeps a [ButtonState] in sync with [enabled], [isHovered] and the interactions of [interactionSource]. */
@Composable
fun rememberButtonState(
  enabled: Boolean,
  isHovered: Boolean,
  interactionSource: MutableInteractionSource,
): State<ButtonState> {
  // Keyed on interactionSource: a new source starts a fresh state with only enabled set, losing
  // the pressed and focused flags tied to the old source.
  val state = remember(interactionSource) { mutableStateOf(ButtonState.of(enabled = enabled)) }
  // remember with a key is used for its side effect: the block reruns during composition only when
  // enabled changes, copying the new flag into the existing state rather than recreating it.
  remember(enabled) { state.value = state.value.copy(enabled = enabled) }
  // Same pattern for hover, so a hover change updates just that flag and keeps press and focus.
  remember(isHovered) { state.value = state.value.copy(hovered = isHovered) }

  // Collection restarts when interactionSource changes and is cancelled when the composable leaves
  // composition.
  LaunchedEffect(interactionSource) {
    // Press sets pressed, Cancel or Release clears it, Focus and Unfocus toggle focused; any other
    // interaction falls through the when untouched.
    interactionSource.interactions.collect { interaction ->
      when (interaction) {
        is PressInteraction.Press -> state.value = state.value.copy(pressed = true)
        is PressInteraction.Cancel,
        is PressInteraction.Release -> state.value = state.value.copy(pressed = false)
        is FocusInteraction.Focus -> state.value = state.value.copy(focused = true)
        is FocusInteraction.Unfocus -> state.value = state.value.copy(focused = false)
      }
    }
  }
  // Returned as State so callers read it by delegation and recompose when any flag changes.
  return state
}
