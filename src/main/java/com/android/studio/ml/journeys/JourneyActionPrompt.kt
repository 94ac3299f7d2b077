package com.android.studio.ml.journeys

import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.foundation.text.input.TextFieldState

/**
 * One action of the journey editor: the text field state the user edits, and [textSnapshot], its text when this
 * entry was made (the text last written to the file), which the editor compares with the edited text.
 */
class JourneyActionPrompt(val textSnapshot: String, val textState: TextFieldState = TextFieldState(textSnapshot)) {
  /** Edits the text with [edit] and returns the prompt as a new list entry (so the list sees the change). */
  fun copyWithEditText(edit: TextFieldBuffer.() -> Unit): JourneyActionPrompt {
    textState.edit(edit)
    return JourneyActionPrompt(textState.text.toString(), textState)
  }
}

/** Deletes the text between [start] and [end] of the buffer. */
internal fun TextFieldBuffer.delete(start: Int, end: Int) = replace(start, end, "")
