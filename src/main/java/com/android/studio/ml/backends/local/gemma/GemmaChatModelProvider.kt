/*
 * Offers the enabled, downloaded local Gemma models as chat models of the Gemma provider stored in
 * the settings. v1State recomputes the model list whenever settings notifications or download
 * states change. getModel hands out a model only when the ID names this provider class, the stored
 * provider's UUID and a ready model. Each generation first makes LlamaServerManager run on the
 * model's GGUF files, then streams through OpenAiChatImpl against the server's port.
 */
package com.android.studio.ml.backends.local.gemma

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderCoroutineScopeService
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.backends.local.openai.LocalOpenAiClient
import com.android.studio.ml.backends.openai.OpenAiChatImpl
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.backends.runtime.llamacpp.LlamaServerConfig
import com.google.aiplugin.backends.runtime.llamacpp.LlamaServerManager
import com.google.studiobot.agentsdk.models.ModelId
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * The local Gemma models: those enabled in the settings whose files are downloaded. Asking one
 * starts llama-server on its files (or keeps it running for them) and talks to it over its
 * OpenAI-compatible API.
 */
class GemmaChatModelProvider(
  notificationService: () -> StudioBotSettingsNotificationService = { StudioBotSettingsNotificationService.getInstance() },
  private val modelDataStateManager: () -> ModelDataStateManager = { ModelDataStateManager.getInstance() },
  private val gemmaModelService: () -> GemmaModelService = { GemmaModelService.getInstance() },
  coroutineScope: CoroutineScope = ChatModelProviderCoroutineScopeService.getInstance().coroutineScope,
) : ChatModelProvider {
  override val name: String = PROVIDER_CLASS

  // Both sources only trigger a recompute, and the settings and download states are read fresh
  // each time; Eagerly starts collecting at construction, with the current state as the first
  // value.
  override val v1State: StateFlow<ChatModelProviderState> =
    combine(notificationService().notificationsFlow(null), gemmaModelService().modelStates) { _, _ -> state() }
      .stateIn(coroutineScope, SharingStarted.Eagerly, state())

  // Only the first stored provider of the Gemma type is used; if there is none, the provider is
  // Unavailable.
  private fun provider(): ProviderDetails? = modelDataStateManager().loadState().firstOrNull { it.providerType == GEMMA_PROVIDER_TYPE }

  // A model is ready when the provider's list enables its id and its status is Ready, so an
  // enabled model that is still Downloading is left out; the order follows the enum.
  private fun readyModels(provider: ProviderDetails): List<LocalGemmaModel> {
    val enabled = provider.modelList.filter { it.enabled }.map { it.identifier }.toSet()
    val states = gemmaModelService().modelStates.value
    return LocalGemmaModel.entries.filter { it.id in enabled && states[it] == ModelStatus.Ready }
  }

  private fun state(): ChatModelProviderState {
    val provider = provider() ?: return ChatModelProviderState.Unavailable
    return ChatModelProviderState(readyModels(provider).map { config(provider, it) })
  }

  override fun getModel(modelId: ModelId): Model? {
    // Returns null for other ID kinds or provider classes, a different provider UUID, or a model
    // that is not ready.
    if (modelId !is ModelId.Custom || modelId.providerClass != PROVIDER_CLASS) return null
    val provider = provider()?.takeIf { it.providerUUID == modelId.providerName } ?: return null
    val model = readyModels(provider).firstOrNull { it.id == modelId.id } ?: return null
    // Missing provider data, or data of another type, falls back to defaults.
    val data = provider.providerData as? ProviderData.GemmaProviderData ?: ProviderData.GemmaProviderData()
    return GemmaModel(config(provider, model), model, data)
  }

  // Every Gemma model gets the same limits here, 32768 input tokens and 8192 output tokens.
  private fun config(provider: ProviderDetails, model: LocalGemmaModel) =
    ModelConfig(model.id, PROVIDER_CLASS, provider.providerUUID, model.displayName, inputTokenLimit = 32768, outputTokenLimit = 8192, thirdParty = false, supportsFunctionCalling = true)

  private class GemmaModel(private val config: ModelConfig, private val model: LocalGemmaModel, private val data: ProviderData.GemmaProviderData) : Model {
    override fun config(): ModelConfig = config

    override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
      // Files live in the model's own subfolder of the configured storage location, or of the
      // default location when the setting is blank.
      val dir = Path.of(data.storageLocation.ifBlank { DEFAULT_STORAGE_LOCATION }, model.directory)
      // The current GGUF set is used when all of its files exist; otherwise the legacy set is
      // passed on without any existence check.
      val files = model.ggufFiles.map { dir.resolve(it) }.takeIf { it.all(Files::exists) } ?: model.legacyGgufFiles.map { dir.resolve(it) }
      val manager = LlamaServerManager.getInstance()
      // Starts the server, or keeps it running, on these files with the inactivity timeout from
      // the settings; a false result becomes UNAVAILABLE, carrying the manager's status.
      if (!manager.ensureRunning(files, data.inactivityTimeoutMinutes.minutes)) {
        throw StatusRuntimeException(Status.UNAVAILABLE, "The local model server did not start: ${manager.status}")
      }
      // The port is read only after the server is ensured running, and a new OpenAiChatImpl is
      // made for each request.
      val port = LlamaServerConfig.effectivePort
      emitAll(OpenAiChatImpl(this@GemmaModel.config, model.id, { LocalOpenAiClient.chatApi(port) }).generateContent(prompt, config))
    }
  }

  companion object {
    const val PROVIDER_CLASS = "gemma"
  }
}
