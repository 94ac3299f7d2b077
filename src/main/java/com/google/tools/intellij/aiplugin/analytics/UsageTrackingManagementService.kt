/*
 * Keeps the user's usage-data choice as persisted state in aiplugin.usage.xml; UsageTrackerService
 * reads it through hasUserOptedIn before sending any event.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

/** The user's choice whether usage data may be sent; nothing is sent until the user opts in. */
@Service(Service.Level.APP)
@State(name = "AiPluginUsageTracking", storages = [Storage("aiplugin.usage.xml")])
class UsageTrackingManagementService :
  SimplePersistentStateComponent<UsageTrackingManagementService.TrackingState>(TrackingState()) {
  class TrackingState : BaseState() {
    /**
     * Defaults to false, so a fresh install sends nothing until setTrackingPreference(true) is
     * called.
     */
    var optedIn by property(false)
  }

  fun hasUserOptedIn(): Boolean = state.optedIn

  fun setTrackingPreference(optIn: Boolean) {
    // Takes effect on the next track call, because the tracker reads this flag each time.
    state.optedIn = optIn
  }

  companion object {
    @JvmStatic fun getInstance(): UsageTrackingManagementService = service()
  }
}
