/*
 * Actions the recent-chats popup hands back to its owner; Deleted carries wasActive so the
 * receiver knows whether the open chat was removed.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.SessionInfo

/** What the user chose in the recent-chats popup. */
sealed interface ChatSessionAction {
  data class CreateNew(val responseMode: ResponseMode) : ChatSessionAction

  data class SwitchTo(val sessionInfo: SessionInfo) : ChatSessionAction

  data class Deleted(val sessionInfo: SessionInfo, val wasActive: Boolean) : ChatSessionAction

  data object Dismissed : ChatSessionAction
}
