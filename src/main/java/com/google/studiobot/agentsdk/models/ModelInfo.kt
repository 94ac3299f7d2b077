package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.models.ModelConfig

/** A model as a picker lists it. */
data class ModelInfo(val modelId: ModelId, val displayName: String) {
  companion object {
    fun getInfo(config: ModelConfig): ModelInfo = ModelInfo(ModelId.getId(config), config.displayName)
  }
}
