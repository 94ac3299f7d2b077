package com.android.studio.ml.bot.history

import com.android.studio.ml.bot.ResponseMode

/** A chat session as listed: a view of its stored [state]. */
class SessionInfo(val state: StoredSessionsMetadataState.SessionInfoState) {
  /** Fixed once the session is created, as is the response mode. */
  val id: String? = state.id

  var title: String?
    get() = state.title
    set(value) {
      state.title = value
    }

  val responseMode: ResponseMode? = state.responseMode

  val lastUpdateTimestamp: Long get() = state.lastUpdateTimestamp

  override fun equals(other: Any?): Boolean = other is SessionInfo && other.state === state

  override fun hashCode(): Int = System.identityHashCode(state)

  override fun toString(): String = "SessionInfo(id=$id, title=$title, responseMode=$responseMode)"
}
