/*
 * Persists the plug-in's settings in aiplugin.xml. The cloud project and the next-edit flag are
 * also mirrored in state flows, so UI code can observe them. The setters here update both the
 * persisted state and its flow. loadState re-syncs the flows whenever the platform loads stored
 * state.
 */
package com.google.tools.intellij.aiplugin.state

import com.google.cloud.tools.intellij.project.CloudProject
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The code-assist plug-in's own settings: the cloud project, next-edit predictions, the welcome tour, the last account. */
@Service(Service.Level.APP)
@State(name = "AiPluginSettings", storages = [Storage("aiplugin.xml")])
class AiPluginSettingsProvider : SimplePersistentStateComponent<AiPluginSettingsProvider.SettingsState>(SettingsState()) {
  class SettingsState : BaseState() {
    var caicProjectId by string()
    var enableNextEditPredictions by property(true)
    var gotItTooltipsShown by property(false)
    var lastLoggedInEmail by string()
    /** Whether answers that recite cited sources are withheld. */
    var blockingCitedContentEnabled by property(false)
  }

  /**
   * Both flows are seeded from the default state at construction; loadState overwrites them with
   * the saved values. A null project id becomes an empty string.
   */
  private val caicProject = MutableStateFlow(state.caicProjectId.orEmpty())
  private val nextEditPredictions = MutableStateFlow(state.enableNextEditPredictions)

  /** The cloud project id stored in the settings (empty when none). */
  val caicProjectSettingState: StateFlow<String> = caicProject.asStateFlow()

  /**
   * Exposed as a plain Flow, so callers must collect it to read the current flag.
   */
  val nextEditPredictionsSettingState: Flow<Boolean> = nextEditPredictions.asStateFlow()

  override fun loadState(state: SettingsState) {
    super.loadState(state)
    // Without this step, the flows would keep their construction-time defaults after the saved
    // settings load.
    caicProject.value = state.caicProjectId.orEmpty()
    nextEditPredictions.value = state.enableNextEditPredictions
  }

  /**
   * Returns the raw nullable value, unlike caicProjectSettingState, which maps null to an empty
   * string. GcpProjectSelectionController compares this value before and after a selection.
   */
  fun getCaicProjectIdStoredInSettings(): String? = state.caicProjectId

  fun updateCaicProject(cloudProject: CloudProject) {
    // Writes both the persisted id and the flow, so observers such as the onboarding page see the
    // new project at once.
    state.caicProjectId = cloudProject.projectId
    caicProject.value = cloudProject.projectId
  }

  var enableNextEditPredictions: Boolean
    get() = state.enableNextEditPredictions
    set(value) {
      state.enableNextEditPredictions = value
      nextEditPredictions.value = value
    }

  var gotItTooltipsShown: Boolean
    get() = state.gotItTooltipsShown
    set(value) {
      // This flag has no flow; readers see only its current value.
      state.gotItTooltipsShown = value
    }

  /**
   * Read-only here, so it changes only through the persisted state.
   */
  val blockingCitedContentEnabled: Boolean
    get() = state.blockingCitedContentEnabled

  val lastLoggedInEmail: String?
    get() = state.lastLoggedInEmail

  /**
   * Persisted only. No flow announces the change.
   */
  fun updateLastLoggedInEmail(email: String) {
    state.lastLoggedInEmail = email
  }

  companion object {
    @JvmStatic fun getInstance(): AiPluginSettingsProvider = service()
  }
}
