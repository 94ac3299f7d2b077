/*
 * Lets the user rewrite a sent query in a text area that starts with the query's text and takes
 * focus when it first appears. The keyboard and the buttons both end the edit through the
 * callbacks in MessageEditingState, so the caller decides what resubmitting or cancelling does.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.TimelineItemUiState
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

/** A sent query opened for editing: Enter (or Send) resubmits it, Escape (or Cancel) leaves it as it was. */
@Composable
fun EditableUserQuery(item: TimelineItemUiState.UserQuery, editingState: MessageEditingState, modifier: Modifier = Modifier) {
  // Because the field is keyed on item.key, it keeps its edits across recompositions but is
  // rebuilt from item.text when a different query is shown here.
  val textState = remember(item.key) { TextFieldState(item.text) }
  val focusRequester = remember { FocusRequester() }
  // Runs once when the field enters composition, so focus moves to it when editing opens and not
  // on every recomposition.
  LaunchedEffect(Unit) { focusRequester.requestFocus() }
  val done = { editingState.onEditDone(textState.text.toString()) }
  Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    TextArea(
      state = textState,
      modifier =
        Modifier.fillMaxWidth()
          .focusRequester(focusRequester)
          .testTag("trajectory.timeline.content.history.editQueryField")
          .onPreviewKeyEvent {
            when {
              // Only key-down is handled, so one press runs an action once and key-up events pass
              // through untouched.
              it.type != KeyEventType.KeyDown -> false
              // Shift+Enter falls through to the text area, which inserts a new line. Plain Enter
              // submits the edited text and consumes the event.
              it.key == Key.Enter && !it.isShiftPressed -> { done(); true }
              it.key == Key.Escape -> { editingState.onCancelEdit(); true }
              else -> false
            }
          },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      OutlinedButton(onClick = editingState.onCancelEdit) { Text("Cancel") }
      DefaultButton(onClick = done) { Text("Send") }
    }
  }
}
