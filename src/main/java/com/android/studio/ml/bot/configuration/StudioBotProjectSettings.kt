/*
 * Keeps one project's context-sharing choice in the stored XML and mirrors it in a StateFlow for
 * observers. The flow starts from the state present at construction. loadState refreshes the flow
 * whenever the platform reads stored settings. setProjectContextSharing updates both the state and
 * the flow, then tells the app-wide notification service that settings changed.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The assistant's settings of one project: whether its code may be shared (asked once per project
 * while the app-wide mode is [ContextSharingMode.AskPerProject]).
 *
 * @see StudioBotAppSettings
 */
@Service(Service.Level.PROJECT)
@State(name = "StudioBotProjectSettings", storages = [Storage("studiobot.xml")])
class StudioBotProjectSettings :
  SimplePersistentStateComponent<StudioBotProjectSettings.SettingsState>(SettingsState()) {
  enum class ProjectContextSharing {
    Unknown,
    OptedIn,
    OptedOut,
  }

  /**
   * A fresh state, or a stored one without this property, holds Unknown until a choice is set.
   */
  class SettingsState : BaseState() {
    var projectContextSharing by enum(ProjectContextSharing.Unknown)
  }

  private val _projectContextSharing = MutableStateFlow(state.projectContextSharing)
  val projectContextSharing: StateFlow<ProjectContextSharing> = _projectContextSharing.asStateFlow()

  /**
   * Without this line, observers would keep the value read at construction after stored settings
   * are reloaded.
   */
  override fun loadState(state: SettingsState) {
    super.loadState(state)
    _projectContextSharing.value = state.projectContextSharing
  }

  /**
   * The notification carries no project, so listeners of every project hear it, not only this one.
   */
  fun setProjectContextSharing(value: ProjectContextSharing) {
    state.projectContextSharing = value
    _projectContextSharing.value = value
    StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): StudioBotProjectSettings = project.service()
  }
}
