package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import com.google.studiobot.ui.querybox.QueryReference

/**
 * The state of the chat's query box: its text and selection, the @-references placed in the text (shown
 * as chips), the query history, the completion under way and the word expansion being cycled.
 */
class QueryBoxState(val textFieldState: TextFieldState = TextFieldState()) {
  /** A reference placed in the query text, at [range]. */
  data class InlineReference(val range: TextRange, val text: String, val referencedItem: QueryReference)

  /** A query of the history popup, with its references; [isSelected] while it is highlighted. */
  data class HistoryEntry(val query: String, val references: List<InlineReference>, val isSelected: Boolean = false)

  /** A word being expanded: the words found for it, the one shown, and where it is in the text. */
  data class CyclicExpandWordState(val matches: List<String>, val currentIndex: Int, val range: TextRange)

  val inlineReferences = mutableStateListOf<InlineReference>()

  val queryHistory = mutableStateListOf<HistoryEntry>()

  /** The offset just after the '@' that started the completion under way, or null. */
  var completionStartIndex: Int? by mutableStateOf(null)

  var cyclicExpandWordState: CyclicExpandWordState? by mutableStateOf(null)
}
