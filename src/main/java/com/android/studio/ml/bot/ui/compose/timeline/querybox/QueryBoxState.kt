package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.ui.text.TextRange
import com.google.studiobot.ui.querybox.QueryReference

/** The state of the chat's query box. */
class QueryBoxState {
  /** A reference placed in the query text, at [range]. */
  data class InlineReference(val range: TextRange, val text: String, val referencedItem: QueryReference? = null)

  /** A query sent before, with its references, as the history popup lists it. */
  data class HistoryEntry(val query: String, val references: List<InlineReference>, val isSelected: Boolean)
}
