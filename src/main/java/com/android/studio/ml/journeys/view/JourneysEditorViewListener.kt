/*
 * Events the journey editor's Compose views send to their listener. Row edits name the row by its
 * TextFieldState, focus and selection events name it by index, and the two run events take no
 * arguments.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.text.input.TextFieldState

/** What the journey editor's views report: edits of the actions, focus and selection, runs. */
interface JourneysEditorViewListener {
  fun runOnDevice()

  fun runOnDeviceWithAgent()

  fun moveAction(actionPrompt: TextFieldState, newIndex: Int)

  fun onPromptFocusChanged(index: Int, hasFocus: Boolean)

  fun onPromptSelected(index: Int)

  fun actionValueUpdatedWriteToModel(actionPrompt: TextFieldState)

  fun mergeActionWithPrevious(actionPrompt: TextFieldState)

  fun mergeActionWithNext(actionPrompt: TextFieldState)

  fun addNewActionAt(index: Int)

  fun splitAction(actionPrompt: TextFieldState, textBefore: String, textAfter: String)

  fun removeAction(actionPrompt: TextFieldState)
}
