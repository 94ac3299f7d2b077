/*
 * Persists one boolean setting, true by default, and mirrors it in a StateFlow for observers. The
 * flow starts from the state at construction, and both loadState and the setter update the
 * persisted value and the flow together.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Settings of the agent's changes drawer: whether pending changes also show in the editors. */
@Service(Service.Level.APP)
@State(name = "ChangesDrawerSettings", storages = [Storage("studiobot.changes.drawer.xml")])
class ChangesDrawerSettings : SimplePersistentStateComponent<ChangesDrawerSettings.SettingsState>(SettingsState()) {
  class SettingsState : BaseState() {
    var enableEditorDiffs by property(true)
  }

  private val _enableEditorDiffs = MutableStateFlow(state.enableEditorDiffs)
  val enableEditorDiffs: StateFlow<Boolean> = _enableEditorDiffs.asStateFlow()

  /**
   * Without this line the flow would keep the value it read at construction after saved settings
   * are loaded.
   */
  override fun loadState(state: SettingsState) {
    super.loadState(state)
    _enableEditorDiffs.value = state.enableEditorDiffs
  }

  fun setEnableEditorDiffs(enabled: Boolean) {
    state.enableEditorDiffs = enabled
    _enableEditorDiffs.value = enabled
  }

  companion object {
    @JvmStatic fun getInstance(): ChangesDrawerSettings = service()
  }
}
