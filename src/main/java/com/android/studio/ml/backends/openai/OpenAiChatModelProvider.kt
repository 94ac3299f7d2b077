/*
 * Serves the models of the OpenAI-compatible servers the user configured as remote providers.
 * v1State rebuilds the configs of all enabled models whenever the settings notification flow
 * emits. getModel resolves one custom model id to an OpenAiChatImpl, which creates its client only
 * when asked. Clients live in one synchronized cache keyed by base URL, key and header, which both
 * the model lambdas and fetchModels use. Token limits come from the stored model details first and
 * from tokenLimit on the identifier otherwise.
 */
package com.android.studio.ml.backends.openai

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderCoroutineScopeService
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.backends.RemoteModelProvideType
import com.android.studio.ml.backends.RemoteModelProviders
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.backends.settings.transformUrl
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.google.studiobot.agentsdk.models.ModelId
import com.openai.client.OpenAIClientAsync
import com.openai.client.okhttp.OpenAIOkHttpClientAsync
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.future.await

/** Provides the models of the OpenAI-compatible servers the user set up as remote providers. */
open class OpenAiChatModelProvider(
  notificationService: () -> StudioBotSettingsNotificationService = { StudioBotSettingsNotificationService.getInstance() },
  private val modelDataStateManager: () -> ModelDataStateManager = { ModelDataStateManager.getInstance() },
  private val apiKeyService: () -> RemoteModelProvidersApiKeyService = { RemoteModelProvidersApiKeyService.getInstance() },
  coroutineScope: CoroutineScope = ChatModelProviderCoroutineScopeService.getInstance().coroutineScope,
) : ChatModelProvider {
  override val name: String = PROVIDER_CLASS

  // Starts eagerly with the current state, then recomputes the whole state on each notification
  // and ignores the notification's content.
  override val v1State: StateFlow<ChatModelProviderState> =
    notificationService().notificationsFlow(null).map { getChatModelState() }
      .stateIn(coroutineScope, SharingStarted.Eagerly, getChatModelState())

  // The key is the base URL, API key and key header, so a changed URL, key or header gets a new
  // client.
  private val clients = mutableMapOf<Triple<String, String, String>, OpenAIClientAsync>()

  private fun getChatModelState(): ChatModelProviderState {
    // With the remote models flag off, the provider reports Unavailable rather than an empty model
    // list.
    if (!StudioBotFlags.getInstance().isRemoteModelsEnabled) return ChatModelProviderState.Unavailable
    // Only enabled models of OpenAI-type providers appear, each carrying its provider's UUID in
    // its config.
    return RemoteModelProviders.remoteProvidersFromSettings(modelDataStateManager(), RemoteModelProvideType.OpenAI)
      .flatMap { provider -> provider.modelList.filter { it.enabled }.map { toModelConfig(provider.providerUUID, it) } }
      .let { ChatModelProviderState(it) }
  }

  override fun getModel(modelId: ModelId): Model? {
    if (!StudioBotFlags.getInstance().isRemoteModelsEnabled) return null
    // Only custom ids whose provider class is "openai" belong here; any other id gives null.
    if (modelId !is ModelId.Custom || modelId.providerClass != PROVIDER_CLASS) return null
    val (provider, model) =
      RemoteModelProviders.findModelDetails(modelDataStateManager(), RemoteModelProvideType.OpenAI, modelId.providerName, modelId.id)
    // An unknown or disabled model gives null even when the id matches.
    if (provider == null || model == null || !model.enabled) return null
    val data = provider.providerData as? ProviderData.RemoteProviderData ?: return null
    // For OpenAI, transformUrl only trims the URL and strips trailing slashes.
    val baseUrl = transformUrl(data.url, RemoteModelProvideType.OpenAI)
    // OpenAiChatImpl calls this lambda on each request, so the key is read from the password store
    // every time; a missing key becomes an empty string.
    return OpenAiChatImpl(toModelConfig(provider.providerUUID, model), model.identifier, {
      clientFor(baseUrl, apiKeyService().getApiKey(provider.providerUUID) ?: "", data.apiKeyHeader)
    })
  }

  /**
   * Lists the models of the OpenAI-compatible server at [baseUrl], newest API first, leaving out
   * those that cannot chat (audio, images, embeddings...). The key goes in [apiKeyHeader] when one
   * is named, else as a bearer token.
   */
  open suspend fun fetchModels(providerUUID: String, baseUrl: String, apiKey: String, apiKeyHeader: String): List<ModelDetails> =
    clientFor(baseUrl, apiKey, apiKeyHeader).models().list().await().data()
      .filter { shouldIncludeModel(it) }
      .map { model ->
        val (input, output) = tokenLimit(model.id())
        // Fetched models start disabled; the settings panel re-enables the ones that were already
        // enabled.
        ModelDetails(model.id(), model.id(), false, inputTokenLimit = input, outputTokenLimit = output)
      }

  // Synchronized so that getOrPut on the plain mutable map runs as a single step when several
  // callers want a client at once.
  @Synchronized
  private fun clientFor(baseUrl: String, apiKey: String, apiKeyHeader: String): OpenAIClientAsync =
    clients.getOrPut(Triple(baseUrl, apiKey, apiKeyHeader)) {
      // When a header name is set, the key is sent both as the client's API key and under that
      // header.
      OpenAIOkHttpClientAsync.builder()
        .baseUrl(baseUrl)
        // The client needs some key; servers that take none (local ones) get a placeholder.
        .apiKey(apiKey.ifEmpty { "none" })
        .timeout(Duration.ofMinutes(5))
        .apply { if (apiKeyHeader.isNotBlank()) putHeader(apiKeyHeader, apiKey) }
        .build()
    }

  private fun toModelConfig(providerUUID: String, model: ModelDetails): ModelConfig {
    // tokenLimit is only the fallback; for example, a stored input limit with no stored output
    // limit keeps the stored input and takes the output from tokenLimit.
    val (input, output) = tokenLimit(model.identifier)
    // Every model of this provider is declared to support function calling and system
    // instructions; OpenAiChatImpl retries with a system message when a server refuses the
    // developer role.
    return ModelConfig(
      model.identifier,
      PROVIDER_CLASS,
      providerUUID,
      model.name,
      inputTokenLimit = model.inputTokenLimit ?: input,
      outputTokenLimit = model.outputTokenLimit ?: output,
      thirdParty = true,
      supportsFunctionCalling = true,
      supportsSystemInstructions = true,
    )
  }

  companion object {
    /**
     * The same value is the provider name and the provider class that getModel matches in a
     * ModelId.
     */
    const val PROVIDER_CLASS = "openai"
  }
}
