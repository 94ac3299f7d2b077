package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.models.ModelConfig

/** Names a model: a provider's default one, or one by its id. */
sealed class ModelId {
  abstract val providerClass: String

  data class Default(override val providerClass: String) : ModelId()

  data class Custom(override val providerClass: String, val providerName: String?, val id: String) : ModelId()

  companion object {
    fun isDefault(modelId: ModelId): Boolean = modelId is Default

    fun getId(config: ModelConfig): ModelId = Custom(config.providerClass, config.providerName, config.id)
  }
}
