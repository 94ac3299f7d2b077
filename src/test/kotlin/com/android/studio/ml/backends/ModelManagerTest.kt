/*
 * Checks how ModelManagerV1 picks a model for a feature, using an OpenAI-schema provider at a
 * ModelServer that offers standin-model and other-model. The fetched models are all enabled and
 * saved, so both appear as Chat models, and NextEditPrediction gets standin-model by default.
 * Overrides are then layered: a Chat category override changes the feature's model, a feature
 * override takes precedence over it, and removing both restores the default. Last, a saved model
 * set maps the Fast and Thinking slots to the two models.
 */
package com.android.studio.ml.backends

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.openai.OpenAiChatModelProvider
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.FeatureCategory
import com.android.studio.ml.bot.features.ModelManagerV1
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSetId
import com.google.studiobot.agentsdk.models.ModelSlot
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import com.android.studio.ml.aida.AidaCompletionModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** Which model each feature uses: the default, the user's choice for the feature or its category, and model sets. */
class ModelManagerTest {
  init {
    TestIde.application()
  }

  /**
   * Waits up to five seconds for the flow to hold a value matching predicate and returns that
   * value, skipping earlier ones.
   */
  private fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T = runBlocking { withTimeout(5000) { first(predicate) } }

  @Test
  fun `features use the default model until the user chooses one for them or their category`() {
    ModelServer().start().use { server ->
      server.modelIds += "other-model"
      val openAi = ChatModelProvider.allProviders.filterIsInstance<OpenAiChatModelProvider>().single()
      val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = "${server.baseUrl}/v1", schema = ProviderData.RemoteProviderData.ApiSchema.OPENAI))
      // copy(enabled = true) marks every fetched model enabled before the provider is saved.
      provider.modelList = runBlocking { openAi.fetchModels(provider.providerUUID, "${server.baseUrl}/v1", "", "") }.map { it.copy(enabled = true) }
      ModelDataStateManager.getInstance().saveState(listOf(provider))
      val standIn = ModelId.Custom("openai", provider.providerUUID, "standin-model")
      val other = ModelId.Custom("openai", provider.providerUUID, "other-model")

      val manager = ModelManagerV1.getInstance()
      // Waits until both models are listed for Chat, in this order, before asking about the
      // feature.
      manager.getAvailableModels(FeatureCategory.Chat).await { infos -> infos.map { it.modelId } == listOf(standIn, other) }
      val feature = manager.getModel(Feature.NextEditPrediction)
      feature.await { it?.config()?.id == "standin-model" }

      manager.overrideModel(FeatureCategory.Chat, other)
      feature.await { it?.config()?.id == "other-model" }
      // The feature override takes precedence over the category override, which is still set.
      manager.overrideModel(Feature.NextEditPrediction, standIn)
      feature.await { it?.config()?.id == "standin-model" }
      manager.unsetOverride(Feature.NextEditPrediction)
      manager.unsetOverride(FeatureCategory.Chat)
      feature.await { it?.config()?.id == "standin-model" }
      // Code completion is offered by the first-party provider only.
      assertEquals(AidaCompletionModel::class, manager.getModel(FeatureCategory.CodeCompletion).value!!::class)

      val set = ModelSet("Fast and deep", ModelSetId("set-1"), mapOf(ModelSlot.Fast to other, ModelSlot.Thinking to standIn))
      StudioBotAppSettings.getInstance().updateModelSets(listOf(set))
      manager.setCurrentModelSet(set)
      // The Fast slot resolves through the current set to other-model.
      assertEquals("other-model", manager.getModel(ModelSlot.Fast).await { it != null }?.config()?.id)
      // Asked through the Chat category, Thinking resolves to standin-model; value is read
      // directly, with no wait.
      assertEquals("standin-model", manager.getModel(FeatureCategory.Chat, ModelSlot.Thinking).value?.config()?.id)
    }
  }
}
