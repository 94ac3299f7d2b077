/*
 * Passes each emitted list of query history entries straight to the controller to update its query
 * history.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.configuration.QueryHistoryEntry

internal class QueryHistoryHandler(private val controller: ComposeTimelineControllerImpl) :
  suspend (List<QueryHistoryEntry>) -> Unit {
  override suspend fun invoke(history: List<QueryHistoryEntry>) {
    controller.updateQueryHistory(history)
  }
}
