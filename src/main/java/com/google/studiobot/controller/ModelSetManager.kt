package com.google.studiobot.controller

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

/**
 * The model for each role ([ModelSlot]): the one the active model set names, when it is available,
 * else the first model the providers offer.
 */
@Service(Service.Level.APP)
class ModelSetManager {
  /** The model for [slot], or null when no provider offers any model. */
  fun getModel(slot: ModelSlot): ModelApi? {
    val models = ModelApiProvider.getModels()
    val settings = StudioBotAppSettings.getInstance()
    val activeSet = settings.activeModelSet.value?.let { id -> settings.modelSets.value.firstOrNull { it.id == id } }
    val chosen = activeSet?.models?.get(slot)
    return chosen?.let { id -> models.firstOrNull { ModelId.getId(it.config) == id } } ?: models.firstOrNull()
  }

  companion object {
    @JvmStatic fun getInstance(): ModelSetManager = ApplicationManager.getApplication().getService(ModelSetManager::class.java)
  }
}
