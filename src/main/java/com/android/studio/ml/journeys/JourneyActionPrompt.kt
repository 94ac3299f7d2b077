package com.android.studio.ml.journeys

import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.foundation.text.input.TextFieldState

/** One action of the journey editor: the text field state the user edits. */
class JourneyActionPrompt(text: String, val textState: TextFieldState = TextFieldState(text)) {
  /** The action's text now. */
  val textSnapshot: String
    get() = textState.text.toString()

  /** Edits the text with [edit] and returns the prompt as a new list entry (so the list sees the change). */
  fun copyWithEditText(edit: TextFieldBuffer.() -> Unit): JourneyActionPrompt {
    textState.edit(edit)
    return JourneyActionPrompt(textSnapshot, textState)
  }
}

/** Deletes the text between [start] and [end] of the buffer. */
internal fun TextFieldBuffer.delete(start: Int, end: Int) = replace(start, end, "")
