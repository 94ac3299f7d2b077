/*
 * An application-wide service holding the model choices the UI observes, each exposed as a
 * StateFlow with a matching setter.
 */
package com.google.studiobot.controller.settings

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSetId
import com.intellij.openapi.application.ApplicationManager
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentSet
import kotlinx.coroutines.flow.StateFlow

/** The V2 UI's saved choices: the agent's model, model sets and providers with new models. */
interface StudioBotSettings {
  val agentModelId: StateFlow<ModelId?>
  val currentModelSetId: StateFlow<ModelSetId?>
  val modelSets: StateFlow<PersistentList<ModelSet>>
  /**
   * Names of the providers flagged through setNewModelsAvailable.
   */
  val providersWithNewModels: StateFlow<PersistentSet<String>>

  fun setAgentModelId(modelId: ModelId)

  fun setCurrentModelSetId(id: ModelSetId)

  fun updateModelSets(modelSets: Collection<ModelSet>)

  fun setNewModelsAvailable(providerName: String, available: Boolean)

  companion object {
    // It is resolved from the application's service registry, so all projects share one instance.
    fun getInstance(): StudioBotSettings = ApplicationManager.getApplication().getService(StudioBotSettings::class.java)
  }
}
