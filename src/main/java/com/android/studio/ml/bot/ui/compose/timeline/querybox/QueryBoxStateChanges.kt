package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.configuration.QueryHistoryEntry

/**
 * What the query box does after each change of its text, selection or word expansion: chips that lost a
 * character go whole, the caret stays out of chips, the @-completion follows the typed prefix, and typing
 * (other than cycling the expansion) ends a word expansion.
 */
fun stateChangeCollector(
  controller: QueryBoxControllerImpl
): suspend (Triple<Pair<CharSequence, TextRange>, TextRange?, QueryBoxState.CyclicExpandWordState?>) -> Unit {
  var previousText: String? = null
  return { (textAndSelection, composition, expansion) ->
    val text = textAndSelection.first.toString()
    // Text still being composed (an input method) is left alone until it is committed.
    if (composition == null) {
      controller.updateReferences()
      controller.updateCompletionState()
      if (expansion != null && text != previousText) {
        val range = expansion.range
        val shown = if (range.end <= text.length) text.substring(range.start, range.end) else null
        if (shown != expansion.matches[expansion.currentIndex]) controller.queryBoxState.cyclicExpandWordState = null
      }
    }
    previousText = text
  }
}

/** Replaces [prefix] (from [startOfWord] to [cursorPosition]) with the first (or, [backwards], last) of [matches]. */
fun cycleNextWordExpansionOnEdt(
  textFieldState: TextFieldState,
  cursorPosition: Int,
  startOfWord: Int,
  prefix: String,
  matches: List<String>,
  backwards: Boolean,
  controller: QueryBoxController,
) {
  // The text changed while the words were looked up: the expansion no longer applies.
  if (textFieldState.text.length < cursorPosition || textFieldState.text.substring(startOfWord, cursorPosition) != prefix) return
  val index = if (backwards) matches.lastIndex else 0
  val word = matches[index]
  val range = TextRange(startOfWord, startOfWord + word.length)
  textFieldState.edit {
    replace(startOfWord, cursorPosition, word)
    selection = TextRange(range.end)
  }
  controller.queryBoxState.cyclicExpandWordState = QueryBoxState.CyclicExpandWordState(matches, index, range)
}

/** The history popup's entries for the valid entries of the query history, none highlighted. */
fun asHistoryEntries(entries: List<QueryHistoryEntry>): List<QueryBoxState.HistoryEntry> =
  entries.filter { it.isValid() }.map { QueryBoxState.HistoryEntry(it.text.orEmpty(), it.references) }
