package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.google.studiobot.ui.querybox.QueryReference
import kotlinx.coroutines.flow.Flow

/** What the chat's query box does with its state: editing, @-completion, chips, history and word expansion. */
interface QueryBoxController {
  val queryBoxState: QueryBoxState
  val currentSessionId: Flow<String>
  val completionPopupController: CompletionPopupController
  var inlineChipPaddingCount: Int
  var historyPopupController: HistoryPopupController

  fun setQuery(text: String)

  /** Inserts [text] at [offset], or at the end of the selection when [offset] is -1. */
  fun insertQuery(text: String, offset: Int)

  fun setSelection(selection: TextRange)

  fun setInlineReferences(references: List<QueryBoxState.InlineReference>)

  fun setHistory(historyEntries: List<QueryHistoryEntry>)

  /** Puts the completion chosen in the popup into the text, as a chip. */
  fun onCompletionAccepted(textLayoutResult: TextLayoutResult)

  fun resetTextField()

  /** Expands the word before the caret to the next (or previous) word found for it. */
  fun cycleNextWordExpansion(backwards: Boolean)

  fun resetCompletionState(cancelled: Boolean)

  /** Puts [reference] into the text at the caret, as a chip. */
  fun addReference(reference: QueryReference)
}
