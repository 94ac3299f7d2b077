/*
 * Declares the model choices as StateFlows, so callers observe the current model set, the models
 * available, and the model for a feature, a category or a slot as these change. The override calls
 * let a caller set a model id for a whole category or a single feature and later remove it. The
 * implementation is fetched as an application-level service.
 */
package com.android.studio.ml.bot.features

import com.android.tools.idea.studiobot.Model
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelInfo
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSlot
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.StateFlow

/** Which model each feature and feature category uses, chosen by the user or by default. */
interface ModelManagerV1 {
  val currentModelSet: StateFlow<ModelSet>

  fun <M : Any> getAvailableModels(feature: Feature<M>): StateFlow<List<ModelInfo>>

  fun <M : Any> getAvailableModels(category: FeatureCategory<M>): StateFlow<List<ModelInfo>>

  fun setCurrentModelSet(modelSet: ModelSet)

  fun <M : Any> getModel(feature: Feature<M>): StateFlow<M?>

  fun getModel(feature: Feature<Model>, modelSlot: ModelSlot): StateFlow<Model?>

  fun <M : Any> getModel(category: FeatureCategory<M>): StateFlow<M?>

  fun getModel(category: FeatureCategory<Model>, modelSlot: ModelSlot): StateFlow<Model?>

  fun getModel(modelSlot: ModelSlot): StateFlow<Model?>

  fun <M : Any> overrideModel(category: FeatureCategory<M>, id: ModelId)

  fun <M : Any> overrideModel(feature: Feature<M>, id: ModelId)

  fun <M : Any> unsetOverride(category: FeatureCategory<M>)

  fun <M : Any> unsetOverride(feature: Feature<M>)

  companion object {
    // Goes through the application's service container, so every caller in the IDE gets the same
    // instance.
    @JvmStatic fun getInstance(): ModelManagerV1 = ApplicationManager.getApplication().getService(ModelManagerV1::class.java)
  }
}
