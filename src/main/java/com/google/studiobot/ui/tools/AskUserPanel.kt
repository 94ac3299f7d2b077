/*
 * Shows a question from an AskUserUiState and reports the user's answer through its onChoice
 * callback. AskUserPanel draws the question in bold inside a rounded, bordered container and
 * passes the request to AskQuestion for the answer controls. For single choice, AskQuestion sends
 * the clicked option at once. For multiple choice, it collects checked options in local state and
 * sends them when Continue is pressed.
 */
package com.google.studiobot.ui.tools

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.PulsingGradientBorderContainer
import com.android.studio.ml.bot.ui.compose.shaders.EffectVisibility
import com.google.studiobot.ui.UserRequestUiState

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Chip
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text

@Composable
fun AskUserPanel(
  uiStateRequest: UserRequestUiState.AskUserUiState,
  modifier: Modifier = Modifier,
) {
  // Remembered so the container's effect state starts Visible and is not recreated on
  // recomposition.
  val effectVisibility = remember {
    MutableTransitionState(EffectVisibility.Visible)
  }
  val cornerRadius = StudioBotComposeUi.Timeline.Thinker.cornerRadius
  val borderColor = StudioBotComposeUi.Timeline.QueryBox.borderColor
  PulsingGradientBorderContainer(
    effectVisibility = effectVisibility,
    cornerRadius = cornerRadius,
    modifier = modifier.fillMaxWidth(),
    baseColor = borderColor,
    animateBorderColor = false,
  ) {
    // Turns off text selection for the question and options, so clicks on them are not taken as
    // selection inside any selectable ancestor.
    DisableSelection {
      Column(
        modifier = Modifier.fillMaxWidth()
          .background(
            StudioBotComposeUi.Timeline.Thinker.background,
            RoundedCornerShape(cornerRadius)
          )
          .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        Text(uiStateRequest.question, style = JewelTheme.defaultTextStyle.merge(fontWeight = FontWeight.SemiBold))
        // overrideDescendants = true forces the default arrow cursor over every answer control,
        // replacing any hover icon the chips or checkboxes set.
        AskQuestion(uiStateRequest, Modifier.pointerHoverIcon(PointerIcon.Default, overrideDescendants = true))
      }
    }
  }
}

@Composable
private fun AskQuestion(
  uiStateRequest: UserRequestUiState.AskUserUiState,
  modifier: Modifier = Modifier,
) {
  val type = uiStateRequest.questionType
  val options = uiStateRequest.options

  // Keyed on the request object, so a new request starts with nothing checked, while
  // recompositions of the same request keep the picks. A Set cannot hold the same option twice.
  var selectedOptions by remember(uiStateRequest) { mutableStateOf<Set<String>>(emptySet()) }

  when (type) {
    UserRequestUiState.AskUserUiState.UiStateQuestionType.SINGLE_CHOICE -> {
      FlowRow(
        modifier = modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        options.forEach { option ->
          Chip(
            onClick = {
              uiStateRequest.onChoice(listOf(option))
            },
          ) {
            Text(option)
          }
        }
      }
    }

    UserRequestUiState.AskUserUiState.UiStateQuestionType.MULTIPLE_CHOICE -> {
      val fontSize = JewelTheme.defaultTextStyle.fontSize
      Column(modifier = modifier) {
        options.forEach { option ->
          CheckboxRow(
            checked = option in selectedOptions,
            onCheckedChange = { checked ->
              selectedOptions = if (checked) {
                // Set plus and minus return new sets, and assigning one triggers recomposition.
                // Adding an option already present leaves the set unchanged.
                selectedOptions + option
              } else {
                selectedOptions - option
              }
            },
            verticalAlignment = Alignment.Top,
          ) {
            // Centers the first text line against the 24dp checkbox.
            val fontSizeDp = with(LocalDensity.current) { fontSize.toDp() }
            val checkboxSize = 24.dp
            // With a 13sp font at density 1, fontSizeDp is 13dp, and the offset is (24 − 13) / 2 −
            // 1 = 4.5dp. A font larger than 22dp would give a negative offset, which is clamped to
            // 0.
            val verticalOffset = (((checkboxSize - fontSizeDp) / 2) - 1.dp).coerceAtLeast(0.dp)
            Text(option, modifier = Modifier.padding(top = verticalOffset), fontSize = fontSize)
          }
        }

        Row(modifier = Modifier.padding(top = 12.dp)) {
          // toList keeps the set's insertion order, so options are sent in the order they were
          // checked. An option that is unchecked and then checked again moves to the end.
          DefaultButton(
            onClick = {
              uiStateRequest.onChoice(selectedOptions.toList())
            },
            enabled = selectedOptions.isNotEmpty(),
          ) {
            Text("Continue")
          }
        }
      }
    }
  }
}
