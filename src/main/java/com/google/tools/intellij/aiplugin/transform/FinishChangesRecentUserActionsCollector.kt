package com.google.tools.intellij.aiplugin.transform

import com.google.api.services.cloudcode_pa.v1internal.model.RecentUserAction
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

/** The user's recent edits of a document (kept on it under [KEY]), sent along with "finish changes". */
class FinishChangesRecentUserActionsCollector {
  private val actions = CopyOnWriteArrayList<RecentUserAction>()

  /** The recent edits, oldest first. */
  fun getAggregatedRecentUserAction(): List<RecentUserAction> = actions.toList()

  companion object {
    val KEY: Key<FinishChangesRecentUserActionsCollector> = Key.create("aiplugin.finishChanges.recentUserActions")
  }
}
