/*
 * Shows a column of clickable suggested prompts, each fading and sliding in on a staggered delay
 * whenever the shared visibility state turns true; clicking a prompt passes its text to the send
 * callback. The public entry forwards to a private builder, which gives each prompt its own
 * transition and wraps it in a button. Each button's background, border and focus outline follow a
 * ButtonState. rememberButtonState keeps that state current from three inputs: the enabled flag, a
 * hover flag and the interaction source's event stream.
 */
package com.google.studiobot.ui.trajectory.emptystate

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
import androidx.compose.foundation.interaction.HoverInteraction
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.border
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.focusOutline

@Composable
fun SuggestedQueries(
  prompts: List<String>,
  visibilityState: TransitionState<Boolean>,
  baseDelay: Int,
  onSendSuggestedQuery: (String) -> Unit,
  enabled: Boolean = true,
) {
  // Forwards every argument unchanged, leaving the layout modifier at its default.
  ShowSuggestedAgentQueries(
    prompts,
    visibilityState,
    baseDelay,
    onSendSuggestedQuery,
    enabled,
  )
}

@Composable
private fun ShowSuggestedAgentQueries(
  prompts: List<String>,
  visibilityState: TransitionState<Boolean>,
  baseDelay: Int,
  onSendSuggestedQuery: (String) -> Unit,
  enabled: Boolean,
  modifier: Modifier = Modifier,
) {
  Column(
    verticalArrangement =
      Arrangement.spacedBy(
        StudioBotComposeUi.Timeline.EmptyState.SampleChatQuery.samplesGapHeight
      ),
    modifier = modifier,
  ) {
    // Example: with baseDelay 200, prompt 0 starts at 300 ms and prompt 2 at 500 ms. Both specs
    // ignore the direction of the change, so hiding is staggered by the same delays.
    prompts.forEachIndexed { index, prompt ->
      // Each query appears 100 ms after the previous one.
      val delay = 100 * (index + 1) + baseDelay

      // Every prompt gets its own transition, but all of them follow the one visibilityState, so
      // they switch together and differ only by delay.
      val transition = rememberTransition(visibilityState, label = "query${index}Visibility")

      // Slides the prompt from 8 dp left of its place to 0 over 150 ms.
      val offsetX by
        transition.animateDp(
          transitionSpec = { tween(durationMillis = 150, delayMillis = delay) },
          label = "DpAnimation",
        ) { state ->
          if (state) 0.dp else (-8).dp
        }

      // Fades linearly from 0 to 1 over 120 ms, so each prompt is fully opaque 30 ms before its
      // slide ends.
      val alpha by
        transition.animateFloat(
          transitionSpec = {
            tween(durationMillis = 120, easing = LinearEasing, delayMillis = delay)
          },
          label = "FloatAnimation",
        ) { state ->
          if (state) 1f else 0f
        }

      // Offset and alpha are read inside lambdas, so they take effect at placement and layer
      // drawing rather than in the modifier chain itself.
      SuggestedAgentQueryButton(
        prompt,
        onSendSuggestedQuery,
        enabled = enabled,
        modifier =
          Modifier.offset { IntOffset(x = offsetX.roundToPx(), y = 0) }
            .graphicsLayer { this.alpha = alpha },
      )
    }
  }
}

@Composable
private fun SuggestedAgentQueryButton(
  text: String,
  onSendSuggestedQuery: (String) -> Unit,
  enabled: Boolean,
  modifier: Modifier = Modifier,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
  // Set through onHover below and forced to false while disabled, so a disabled button never shows
  // a hover style.
  var isHovered by remember { mutableStateOf(false) }
  val buttonState by
    rememberButtonState(
      enabled = enabled,
      isHovered = isHovered,
      interactionSource = interactionSource,
    )

  // Colours are looked up from the current button state and then animated, so state changes fade
  // between colours instead of jumping.
  val backgroundColor by
    StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.backgroundFor(buttonState)
  val animatedBackgroundColor by animateColorAsState(backgroundColor)
  val borderColor by
    StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.borderFor(buttonState)
  val animatedBorderColor by animateColorAsState(borderColor)

  val backgroundShape =
    RoundedCornerShape(StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.cornerSize)

  // The focus outline replaces the border while the button is focused.
  val outlineModifier =
    if (!buttonState.isFocused) {
      Modifier.border(
        Stroke.Alignment.Inside,
        StudioBotComposeUi.Timeline.EmptyState.SampleChatQuery.borderWidth,
        animatedBorderColor,
        backgroundShape,
      )
    } else {
      Modifier
    }

  // The clickable has no indication, so press feedback comes only from the state-driven colours.
  // The shared interactionSource lets rememberButtonState see this clickable's press and focus
  // events.
  Row(
    verticalAlignment = Alignment.CenterVertically,
    modifier =
      modifier
        .background(animatedBackgroundColor, backgroundShape)
        .then(outlineModifier)
        .clickable(
          indication = null,
          enabled = enabled,
          role = Role.Button,
          onClick = { onSendSuggestedQuery(text) },
          interactionSource = interactionSource,
        )
        .onHover { isHovered = enabled && it }
        .focusOutline(buttonState, backgroundShape, Stroke.Alignment.Center)
        .padding(StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.padding),
  ) {
    // The prompt is shown exactly as given and is also the text sent on click.
    Text(text = text, style = JewelTheme.defaultTextStyle)
  }
}

/**
 * Merges flags passed by the caller with interaction events into one ButtonState that readers can
 * observe.
 */
@Composable
fun rememberButtonState(
  enabled: Boolean,
  isHovered: Boolean,
  interactionSource: MutableInteractionSource,
): State<ButtonState> {

  // Keyed on the source, so passing a new interactionSource starts again from a fresh state with
  // only enabled set.
  val state = remember(interactionSource) {
    mutableStateOf(ButtonState.of(enabled = enabled))
  }

  // A keyed remember is used as a composition-time hook: the block runs on first composition and
  // again whenever enabled changes, copying the new value in.
  remember(enabled) { state.value = state.value.copy(enabled = enabled) }

  // Hover can arrive both from this flag and from hover interactions; whichever writes last wins.
  remember(isHovered) { state.value = state.value.copy(hovered = isHovered) }

  // The collector restarts with the source. Interaction types not matched below return early and
  // leave the state untouched.
  LaunchedEffect(interactionSource) {
    interactionSource.interactions.collect { interaction ->
      state.value =
        when (interaction) {
          is HoverInteraction.Enter -> state.value.copy(hovered = true)
          is HoverInteraction.Exit -> state.value.copy(hovered = false)
          is FocusInteraction.Focus -> state.value.copy(focused = true)
          is FocusInteraction.Unfocus -> state.value.copy(focused = false)
          is PressInteraction.Press -> state.value.copy(pressed = true)
          is PressInteraction.Release -> state.value.copy(pressed = false)
          is PressInteraction.Cancel -> state.value.copy(pressed = false)
          else -> return@collect
        }
    }
  }

  // Returned as State, so callers that read it with a delegate recompose on each change.
  return state
}
