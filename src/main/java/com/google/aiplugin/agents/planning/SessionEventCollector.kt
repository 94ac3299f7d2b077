/*
 * Listens to the session manager's modification events and passes the id of each deleted session
 * to the planning mode manager, which drops that session's planning state.
 */
package com.google.aiplugin.agents.planning

import com.android.studio.ml.bot.history.SessionManager
import kotlinx.coroutines.flow.FlowCollector

/** Drops the planning state of chat sessions that are deleted. */
class SessionEventCollector(private val manager: PlanningModeManager) : FlowCollector<SessionManager.ModificationEvent> {
  override suspend fun emit(value: SessionManager.ModificationEvent) {
    // Creation events are matched only to be ignored.
    when (value) {
      is SessionManager.ModificationEvent.SessionDeleted -> manager.onSessionDeleted(value.sessionId)
      is SessionManager.ModificationEvent.SessionCreated -> {}
    }
  }
}
