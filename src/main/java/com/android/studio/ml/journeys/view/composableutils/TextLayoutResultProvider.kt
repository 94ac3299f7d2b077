package com.android.studio.ml.journeys.view.composableutils

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange

/** Gives the latest layout of a text field's text (null before the first layout). */
fun interface TextLayoutResultProvider {
  fun provide(): TextLayoutResult?

  val textLayoutResult: TextLayoutResult?
    get() = provide()
}

/** Whether a collapsed caret at [selection] is on [line]. */
fun TextLayoutResult.isCaretOnLine(selection: TextRange, line: Int): Boolean =
  selection.collapsed && line in 0 until lineCount && getLineForOffset(selection.start) == line

/** The column of [offset] within [line] (0 at the line's start, at most its length). */
fun TextLayoutResult.getColumnIndexForOffset(line: Int, offset: Int): Int =
  (offset - getLineStart(line)).coerceIn(0, getMaxColumnIndexAtLine(line))

/** The last column a caret can take on [line]: its length, without a trailing line break. */
fun TextLayoutResult.getMaxColumnIndexAtLine(line: Int): Int {
  val text = layoutInput.text
  var end = getLineEnd(line)
  if (end > getLineStart(line) && text.getOrNull(end - 1) == '\n') end--
  return end - getLineStart(line)
}

/** Puts the caret at [column] of [line] (clamped to the line). */
fun TextFieldState.setCaretAtLineColumn(textLayoutResult: TextLayoutResult, line: Int, column: Int) {
  val offset = textLayoutResult.getLineStart(line) + column.coerceIn(0, textLayoutResult.getMaxColumnIndexAtLine(line))
  edit { placeCursorBeforeCharAt(offset.coerceAtMost(length)) }
}
