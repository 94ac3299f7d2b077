package com.google.studiobot.agentsdk.skills

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Settings of the agent's skills: whether the skills bundled with the plug-in are offered. */
@Service(Service.Level.APP)
@State(name = "SkillsSettings", storages = [Storage("studiobot.skills.xml")])
class SkillsSettings : SimplePersistentStateComponent<SkillsSettings.SettingsState>(SettingsState()) {
  class SettingsState : BaseState() {
    var enablePreBundledSkills by property(true)
  }

  /**
   * Starts from the default state. loadState replaces it with the stored value once settings are
   * read.
   */
  private val _enablePreBundledSkills = MutableStateFlow(state.enablePreBundledSkills)
  val enablePreBundledSkills: StateFlow<Boolean> = _enablePreBundledSkills.asStateFlow()

  /**
   * Both this and setEnablePreBundledSkills update the flow; other writes to
   * state.enablePreBundledSkills would leave the flow unchanged.
   */
  override fun loadState(state: SettingsState) {
    // The loaded values become the component's state before the flow is set from them.
    super.loadState(state)
    _enablePreBundledSkills.value = state.enablePreBundledSkills
  }

  fun setEnablePreBundledSkills(enabled: Boolean) {
    // The persisted state is written first and then the flow, so observers see a value that is
    // already stored.
    state.enablePreBundledSkills = enabled
    _enablePreBundledSkills.value = enabled
  }

  companion object {
    /**
     * Returns the single application-level instance.
     */
    @JvmStatic fun getInstance(): SkillsSettings = service()
  }
}
