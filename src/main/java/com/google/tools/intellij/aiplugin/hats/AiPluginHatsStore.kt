/*
 * Persists the survey prompt's state as plain values (epoch milliseconds and a flag) and exposes
 * them to HatsStoreBase as Instants and a sorted set. Each getter builds a new value from the
 * stored state, so changing the returned set doesn't persist anything; only the setters write.
 */
package com.google.tools.intellij.aiplugin.hats

import com.google.cloud.tools.intellij.hats.HatsStoreBase
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import java.time.Instant
import java.util.SortedSet

/** The survey prompt's memory, kept in `aiplugin.hats.xml`. */
@Service(Service.Level.APP)
@State(name = "AiPluginHats", storages = [Storage("aiplugin.hats.xml")])
class AiPluginHatsStore : SimplePersistentStateComponent<AiPluginHatsStore.StoreState>(StoreState()), HatsStoreBase {
  class StoreState : BaseState() {
    /**
     * Epoch milliseconds; the getter sorts them, so stored order doesn't matter and equal
     * timestamps collapse into one.
     */
    var dailyActions by list<Long>()
    /**
     * Defaults to 0, the epoch start, in epoch milliseconds.
     */
    var nextSurveyPermitted by property(0L)
    /**
     * Users start opted in; the notification's "Don't Ask Again" action sets this to false.
     */
    var optedIn by property(true)
  }

  override var dailyActionTimestamps: SortedSet<Instant>
    get() = state.dailyActions.map { Instant.ofEpochMilli(it) }.toSortedSet()
    set(value) {
      state.dailyActions = value.map { it.toEpochMilli() }.toMutableList()
    }

  override var nextSurveyPermittedTimestamp: Instant
    get() = Instant.ofEpochMilli(state.nextSurveyPermitted)
    set(value) {
      state.nextSurveyPermitted = value.toEpochMilli()
    }

  override var isOptedIn: Boolean
    get() = state.optedIn
    set(value) {
      state.optedIn = value
    }
}
