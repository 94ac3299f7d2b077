package com.android.studio.ml.bot.configuration

import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.intellij.openapi.components.BaseState

/**
 * A query the user sent, kept in the query history of [StudioBotAppSettings]. The time and text are
 * stored; the inline references only live while the IDE runs.
 */
class QueryHistoryEntry(
  timestamp: Long = 0,
  text: String? = null,
  inlineReferences: List<QueryBoxState.InlineReference> = emptyList(),
) : BaseState() {
  var timestamp by property(timestamp)
  var text by string(text)

  val references: List<QueryBoxState.InlineReference> = inlineReferences

  /** An entry read back without its time or text is not shown. */
  fun isValid(): Boolean = timestamp > 0 && !text.isNullOrBlank()
}
