package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.models.ModelApi
import kotlinx.coroutines.flow.StateFlow

/** Keeps the model the user picked and applies a new pick. */
interface ModelSelectionHandler {
  val selectedModelId: StateFlow<ModelId?>

  fun onModelSelected(model: ModelApi)
}
