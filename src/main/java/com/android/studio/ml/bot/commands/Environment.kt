package com.android.studio.ml.bot.commands

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineMode
import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext

/** What a slash command of the V1 chat may use: the project, the chat so far, and ways to change the chat. */
class Environment(
  val project: Project,
  val queryHistory: List<QueryHistoryEntry>,
  val dispatcher: CoroutineContext,
  val responseMode: ResponseMode,
  val session: Session,
  val consecutiveEntries: List<SmlConversation>,
  val clearEntries: () -> Unit,
  val onModeSwitch: (ComposeTimelineMode) -> Unit,
) {
  /** The conversation so far, as the session holds it. */
  val history: List<SmlConversation>
    get() = consecutiveEntries
}
