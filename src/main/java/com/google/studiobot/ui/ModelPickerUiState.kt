/*
 * Describes the model picker as plain data: the label of the current model, the ordered rows its
 * menu shows, and the events a click on a row sends back. Rows, labels and events are sealed
 * types, so code that draws or handles them can use an exhaustive when.
 */
package com.google.studiobot.ui

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.models.ModelRunningState

/** The model picker under the query box. */
data class ModelPickerUiState(
  val currentModelForDisplay: ModelPickerLabel? = null,
  val items: List<ModelPickerItemUiState> = emptyList(),
  val modelWasPickedByUser: Boolean = false,
  val notificationReason: NotificationReason? = null,
) {
  enum class NotificationReason { NEW_MODELS_AVAILABLE }

  /** [currentModelForDisplay], under the name the Quick Edit panel reads. */
  val currentModelLabel: ModelPickerLabel? get() = currentModelForDisplay
}

/**
 * Every label exposes text; for LoadingLabel and Text it is just the value given.
 */
sealed interface ModelPickerLabel {
  val text: String

  data class LoadingLabel(override val text: String) : ModelPickerLabel

  data class Text(override val text: String) : ModelPickerLabel

  data class StatusLabel(val displayName: String, val runningState: ModelRunningState) : ModelPickerLabel {
    /**
     * Built on each read from the display name and the running state's string form: name X with a
     * state printing as S gives "X (S)".
     */
    override val text: String
      get() = "$displayName ($runningState)"
  }
}

sealed interface ModelPickerItemUiState {
  data object Divider : ModelPickerItemUiState

  data class Header(val name: String) : ModelPickerItemUiState

  data class NavigateToSettingsItem(val id: String, val label: String, val providerName: String? = null) : ModelPickerItemUiState

  data class ProviderSetupItem(val id: String, val label: String, val actionId: String?) : ModelPickerItemUiState

  /**
   * Each row carries its own isSelected, so whoever builds the list marks the current model;
   * nothing here checks that only one row is selected.
   */
  data class SelectableModel(val id: ModelId, val displayLabel: ModelPickerLabel, val isSelected: Boolean) : ModelPickerItemUiState
}

sealed interface ModelPickerEvent {
  data class SelectModel(val modelId: ModelId) : ModelPickerEvent

  data class TriggerSettingsNavigation(val actionId: String, val providerName: String? = null) : ModelPickerEvent

  /**
   * actionId stays nullable, as in ProviderSetupItem, so a row can start setup without naming an
   * action.
   */
  data class TriggerSetup(val providerId: String, val actionId: String?) : ModelPickerEvent
}
