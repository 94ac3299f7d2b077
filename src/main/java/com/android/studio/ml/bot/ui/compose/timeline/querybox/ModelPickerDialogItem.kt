package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.bot.ui.compose.timeline.SelectableListItem
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.google.studiobot.agentsdk.models.ModelInfo

/** A row of the model picker popup. */
sealed interface ModelPickerDialogItem

/** The name of a provider, above its rows. */
data class Header(val providerName: String) : ModelPickerDialogItem

/** The line between two providers' rows. */
data object Divider : ModelPickerDialogItem

/** A row of the model picker that can be chosen; [isSelected] rows start highlighted. */
sealed class ModelPickerDialogSelectableItem(isSelected: Boolean = false) : SelectableListItem(isSelected), ModelPickerDialogItem {
  /** A model to chat with; the chat's current model starts selected and is checked. */
  class ModelRow(val modelInfo: ModelInfo, isSelected: Boolean = false) : ModelPickerDialogSelectableItem(isSelected) {
    val isActiveModel: Boolean = isSelected
  }

  /** Opens the settings where providers and their models are set up. */
  class ManageModelsKey : ModelPickerDialogSelectableItem()

  /** Tells that provider [providerName] has models the user has not enabled yet. */
  class NewModelsAvailableRow(val providerName: String) : ModelPickerDialogSelectableItem()

  /** A provider's action (setting it up, signing in), labelled [label]. */
  class CallbackRow(val providerClass: String?, val label: String, val onClick: () -> Unit) : ModelPickerDialogSelectableItem()

  /** Starts the onboarding of a provider that needs it. */
  class OnboarderRow(val label: String, val onboarder: ModelOnboarder) : ModelPickerDialogSelectableItem()
}
