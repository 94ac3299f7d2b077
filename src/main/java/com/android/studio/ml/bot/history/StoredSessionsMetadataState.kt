package com.android.studio.ml.bot.history

import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.components.BaseState

/** The stored list of a project's chat sessions. */
class StoredSessionsMetadataState : BaseState() {
  var sessions by list<SessionInfoState>()

  class SessionInfoState : BaseState() {
    var id by string()
    var title by string()
    var responseMode by enum<ResponseMode>()
    var lastUpdateTimestamp by property(0L)
    var user by string()
    /** Ids of the context-drawer attachments of this session. */
    var contextDrawer by list<String>()

    val sessionInfo: SessionInfo
      get() = SessionInfo(this)
  }
}
