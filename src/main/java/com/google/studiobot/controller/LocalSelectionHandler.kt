package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.models.ModelApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The model picked in a picker of its own (Quick Edit, project import): kept here, starting with
 * none, and each pick handed to [onSelected].
 */
class LocalSelectionHandler(private val onSelected: (ModelApi) -> Unit = {}) : ModelSelectionHandler {
  private val selected = MutableStateFlow<ModelId?>(null)

  override val selectedModelId: StateFlow<ModelId?> = selected

  override fun onModelSelected(model: ModelApi) {
    selected.value = ModelId.getId(model.config)
    onSelected(model)
  }
}
