package com.android.studio.ml.bot.history

import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

/** Keeps the list of a project's chat sessions with the project's settings. */
@Service(Service.Level.PROJECT)
@State(name = "StoredSessionsInfo", storages = [Storage("studiobot-sessions.xml")])
class StoredSessionsInfoStore : SimplePersistentStateComponent<StoredSessionsMetadataState>(StoredSessionsMetadataState()) {

  /** Registers session files found on disk without an entry, each with its last update time. */
  fun addRestoredIds(restored: Map<String, Long>, responseMode: ResponseMode, user: SessionManager.User) {
    restored.forEach { (id, timestamp) ->
      state.sessions.add(
        StoredSessionsMetadataState.SessionInfoState().apply {
          this.id = id
          title = "Restored ${responseMode.name} thread"
          this.responseMode = responseMode
          lastUpdateTimestamp = timestamp
          this.user = user.email
        }
      )
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): StoredSessionsInfoStore = project.getService(StoredSessionsInfoStore::class.java)
  }
}
