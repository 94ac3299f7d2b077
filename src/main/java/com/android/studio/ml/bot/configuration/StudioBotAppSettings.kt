/*
 * Sets out the app-wide settings contract. Each setting is exposed as a read-only StateFlow that
 * callers observe, paired with a setter or mutator that is the only way the interface offers to
 * change it. Callers reach the registered implementation through getInstance. Project-level
 * choices live in StudioBotProjectSettings, and the context-sharing decision combines both through
 * extension functions.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.FeatureCategory
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSetId
import com.intellij.openapi.components.service
import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.flow.StateFlow

/**
 * Retains global Studio Bot settings, which apply to all projects.
 *
 * @see [com.android.studio.ml.bot.configuration.StudioBotProjectSettings]
 */
interface StudioBotAppSettings {
  companion object {
    /**
     * Looks the implementation up as an application-level service, so every project shares the
     * same settings instance.
     */
    fun getInstance(): StudioBotAppSettings =
      service<StudioBotAppSettings>()
  }

  val isCodeCompletionEnabled: StateFlow<Boolean>

  fun setIsCodeCompletionEnabled(enabled: Boolean)

  val contextSharingMode: StateFlow<ContextSharingMode>

  val storedContextSharingMode: ContextSharingMode

  fun setContextSharingMode(contextSharingMode: ContextSharingMode)

  val isOnboardingCompleted: StateFlow<Boolean>

  fun setIsOnboardingCompleted(completed: Boolean)

  val queryHistory: StateFlow<List<QueryHistoryEntry>>

  fun saveQueryInHistory(text: String, references: List<QueryBoxState.InlineReference>)

  fun clearQueryHistory()
  val hasAcceptedCurrentTerms: StateFlow<Boolean>

  fun setHasAcceptedCurrentTerms(accepted: Boolean)

  val isPreviewAttachmentEnabled: StateFlow<Boolean>
  fun setIsPreviewAttachmentEnabled(enabled: Boolean)

  val chatModelId: StateFlow<ModelId?>
  fun setChatModelId(modelId: ModelId)

  val activeModelSet: StateFlow<ModelSetId?>
  fun setCurrentModelSet(modelSetId: ModelSetId)

  val modelSets: StateFlow<PersistentList<ModelSet>>
  fun updateModelSets(modelSets: Collection<ModelSet>)

  val isTipsCardVisible: StateFlow<Boolean>
  fun hideTipsCard()

  /**
   * The map is keyed by String, while overrideModel and unsetOverride take a Feature or a
   * FeatureCategory, so turning those into keys is left to the implementation.
   */
  val modelOverrides: StateFlow<Map<String, ModelId>>

  fun overrideModel(feature: Feature<*>, modelId: ModelId)

  fun overrideModel(category: FeatureCategory<*>, modelId: ModelId)

  fun unsetOverride(feature: Feature<*>)

  fun unsetOverride(category: FeatureCategory<*>)

  /**
   * Holds one availability flag per provider name, and setNewModelsAvailable changes them one
   * provider at a time.
   */
  val newModelsAvailableProviders: StateFlow<Map<String, Boolean>>
  fun setNewModelsAvailable(providerName: String, available: Boolean)
}
