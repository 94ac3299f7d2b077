/*
 * Bundles the model, the listener and the styling into one object passed to every row, together
 * with the key shortcuts the rows match key events against.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.ui.input.key.Key
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.JourneysEditorViewListener

/** What every row of the journey editor shares: the model, where edits go, the styling and the key bindings. */
class JourneyActionPromptsState(
  val model: JourneysEditorViewModel,
  val listener: JourneysEditorViewListener,
  val journeyEditorStyling: JourneyEditorStyling,
) {
  val directionDownKey = KeyShortcut(Key.DirectionDown, text = "↓")
  val directionUpKey = KeyShortcut(Key.DirectionUp, text = "↑")
  val backspaceKey = KeyShortcut(Key.Backspace, text = "Backspace")
  val deleteKey = KeyShortcut(Key.Delete, text = "Delete")
  val enterKey = KeyShortcut(Key.Enter, text = "Enter")
  /**
   * Moves need both Shift and Alt. KeyShortcut compares each modifier exactly, so a plain arrow
   * press matches only directionUpKey or directionDownKey.
   */
  val moveLineUpKey = KeyShortcut(Key.DirectionUp, shift = true, alt = true, text = "Alt+Shift+↑")
  val moveLineDownKey = KeyShortcut(Key.DirectionDown, shift = true, alt = true, text = "Alt+Shift+↓")
  val shiftDeleteKey = KeyShortcut(Key.Delete, shift = true, text = "Shift+Delete")
}
