/*
 * Lays out the toolbar, the journey's name and description, and a lazy column with one
 * JourneyActionPrompt per action in the model. One focus value is kept for all rows: a row changes
 * it through its callbacks, and every row receives the new value to decide whether it takes the
 * focus and where its caret goes.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The journey editor: its toolbar, the journey's name and description, and one editable row per action. */
@Composable
fun JourneysEditorView(model: JourneysEditorViewModel, listener: JourneysEditorViewListener) {
  val styling = JourneyEditorStyling.fromTheme()
  // Rebuilt only when the model, listener or styling changes; styling is a data class, so an equal
  // theme keeps the same state.
  val state = remember(model, listener, styling) { JourneyActionPromptsState(model, listener, styling) }
  val lazyListState = rememberLazyListState()
  // Index -1 matches no row, so no row takes the focus at first.
  var focus by remember { mutableStateOf(ActionPromptFocus(-1)) }
  Column(Modifier.fillMaxSize()) {
    JourneyEditorToolbar(model = model, listener = listener)
    Text(model.name.text.toString(), style = JewelTheme.typography.h3TextStyle, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
    Text(model.description.text.toString(), modifier = Modifier.padding(horizontal = 12.dp))
    LazyColumn(state = lazyListState, modifier = Modifier.padding(top = 8.dp)) {
      // Pressing down from row 2 at column 5 sets ActionPromptFocus(3, 5, FromFirstLine), landing
      // the caret on the first line of row 3. Moving up targets the last line of the row above.
      itemsIndexed(model.actionValueList) { index, item ->
        JourneyActionPrompt(
          actionPromptsState = state,
          lazyListState = lazyListState,
          itemIndex = index,
          item = item,
          actionPromptFocus = focus,
          onGotoNextPrompt = { column -> focus = ActionPromptFocus(index + 1, column, ActionPromptFocus.Origin.FromFirstLine) },
          onGotoPreviousPrompt = { column -> focus = ActionPromptFocus(index - 1, column, ActionPromptFocus.Origin.FromLastLine) },
          onTextChanged = {},
          onActionPromptIndexFocusChange = { focus = ActionPromptFocus(it) },
          onVerticalDividerOffsetMeasured = {},
        )
      }
    }
  }
}
