package com.google.studiobot.agentsdk.models

import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.StateFlow

/** A source of models for the agent, such as a model server the user set up. */
interface ModelApiProvider {
  val id: String

  val name: String

  val state: StateFlow<ModelApiProviderState>

  /** The model this provider suggests for each slot of a model set; by default its first model for every slot. */
  fun inferModelSet(): Map<ModelSlot, ModelId>? {
    val model = (state.value as? ModelApiProviderState.Available)?.models?.firstOrNull() ?: return null
    val id = ModelId.Custom(model.config.providerClass, model.config.providerName, model.config.id)
    return ModelSlot.entries.associateWith { id }
  }

  companion object {
    val EP_NAME = ExtensionPointName.create<ModelApiProvider>("com.google.studiobot.agentsdk.modelApiProvider")

    /** The models all providers offer now. */
    fun getModels(): List<ModelApi> = EP_NAME.extensionList.flatMap { (it.state.value as? ModelApiProviderState.Available)?.models.orEmpty() }
  }
}
