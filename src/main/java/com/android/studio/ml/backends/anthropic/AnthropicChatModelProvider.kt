/*
 * Exposes Anthropic models to the chat layer, driven by saved remote-provider settings and the
 * remote-models flag. v1State recomputes the list of enabled models whenever the settings
 * notification flow emits. getModel resolves a custom ModelId against the same settings and
 * returns an AnthropicModel that builds its client lazily. fetchModels lists the models a given
 * endpoint hosts. Both getModel's clients and fetchModels go through clientForKey, which keeps one
 * cached client per provider instance.
 */
package com.android.studio.ml.backends.anthropic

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
import com.android.tools.idea.studiobot.Model as StudioBotModel
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.ThinkingConfig
import com.anthropic.client.AnthropicClientAsync
import com.anthropic.client.okhttp.AnthropicOkHttpClientAsync
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.Model
import com.anthropic.models.messages.ThinkingConfigAdaptive
import com.anthropic.models.messages.ThinkingConfigDisabled
import com.anthropic.models.models.ModelInfo
import com.anthropic.models.models.ModelListParams
import com.google.studiobot.agentsdk.models.ModelId

import java.time.Duration
import java.time.OffsetDateTime

import kotlin.time.Instant
import kotlin.time.toKotlinInstant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout

/** Provides access to Anthropic models. */
open class AnthropicChatModelProvider(
  notificationService:
    () -> StudioBotSettingsNotificationService = { StudioBotSettingsNotificationService.getInstance() },
  private val modelDataStateManager:
    () -> ModelDataStateManager = { ModelDataStateManager.getInstance() },
  private val apiKeyService:
    () -> RemoteModelProvidersApiKeyService = { RemoteModelProvidersApiKeyService.getInstance() },
  coroutineScope: CoroutineScope =
    ChatModelProviderCoroutineScopeService.getInstance().coroutineScope,
) : ChatModelProvider {
  // getModel compares this same constant against ModelId.Custom.providerClass to decide whether an
  // id belongs to this provider.
  override val name: String = PROVIDER_CLASS

  // The notification payload is ignored, and each emission re-reads settings. With
  // SharingStarted.Eagerly, collection starts in the constructor, and the initial value is
  // computed synchronously there too.
  override val v1State: StateFlow<ChatModelProviderState> =
    notificationService()
      .notificationsFlow(null)
      .map { getChatModelState() }
      .stateIn(coroutineScope, started = SharingStarted.Eagerly, getChatModelState())

  // When the flag is on, the enabled models of every saved Anthropic provider are flattened into
  // one list. For example, two providers with three and one enabled models give four configs,
  // which ChatModelProviderState.invoke turns into the state.
  private fun getChatModelState(): ChatModelProviderState {
    if (!StudioBotFlags.getInstance().isRemoteModelsEnabled) {
      return ChatModelProviderState.Unavailable
    }

    val savedProviders =
      RemoteModelProviders.remoteProvidersFromSettings(
        modelDataStateManager = modelDataStateManager(),
        providerClass = RemoteModelProvideType.Anthropic,
      )
    return savedProviders
      .flatMap { modelProvider ->
        modelProvider.modelList
          .filter { it.enabled }
          .map { modelDescription ->
            toModelConfig(
              modelProvider.providerUUID,
              modelDescription.identifier,
              modelDescription.name,
            )
          }
      }
      .let { ChatModelProviderState.invoke(it) }
  }

  override fun getModel(modelId: ModelId): StudioBotModel? {
    if (!StudioBotFlags.getInstance().isRemoteModelsEnabled) {
      return null
    }

    // Only non-default ids reach the cast below.
    if (ModelId.isDefault(modelId)) {
      // Default model support is not yet supported.
      return null
    }

    // Non-default ids are handled as ModelId.Custom, and ids belonging to another provider class
    // yield null.
    if ((modelId as ModelId.Custom).providerClass != PROVIDER_CLASS) {
      return null
    }

    val (modelProvider, modelDescription) =
      RemoteModelProviders.findModelDetails(
        modelDataStateManager = modelDataStateManager(),
        providerClass = RemoteModelProvideType.Anthropic,
        providerName = modelId.providerName,
        modelId = modelId.id,
      )

    // A model that is found but disabled in settings is refused, matching its absence from
    // v1State.
    if (modelProvider == null || modelDescription == null || !modelDescription.enabled) {
      return null
    }

    val modelConfig =
      toModelConfig(
        providerUUID = modelProvider.providerUUID,
        modelId = modelDescription.identifier,
        modelDisplayName = modelDescription.name,
      )
    // Only RemoteProviderData carries a URL. For any other kind, url stays null and the client
    // keeps the base URL from the environment or the library default.
    val providerData = modelProvider.providerData as? ProviderData.RemoteProviderData
    val url = providerData?.url?.let { transformUrl(it, RemoteModelProvideType.Anthropic) }

    // The API key is read each time this lambda runs, not when getModel runs. A key saved later is
    // therefore picked up, and clientForKey rebuilds the client when it changes.
    val clientProvider = {
      var apiKey = apiKeyService().getApiKey(modelProvider.providerUUID)
      if (apiKey == null) apiKey = ""
      clientForKey(apiKey, url)
    }
    return AnthropicModel(modelConfig, modelDescription.identifier, clientProvider)
  }

  /**
   * Fetches the Anthropic models hosted by the specified endpoint
   *
   * @param providerUUID is not used by this provider.
   * @param baseUrl is the base URL of the endpoint.
   * @param apiKey is a secret key that will be used for endpoints that require it.
   * @param apiKeyHeader is ignored.
   */
  open suspend fun fetchModels(
    providerUUID: String,
    baseUrl: String,
    apiKey: String,
    apiKeyHeader: String,
  ): List<ModelDetails> {
    // This shares the single cached client with getModel's clients. Fetching with a different key
    // or URL replaces the cached client.
    val anthropicClient = clientForKey(apiKey, baseUrl)

    val modelsList =
      withContext(Dispatchers.IO) {
        // The future is awaited on the IO dispatcher, and the call is bounded to 5
        // seconds.
        withTimeout(Duration.ofSeconds(5)) {
          anthropicClient.models().list(ModelListParams.builder().build()).await()
        }
      }

    // Models are sorted newest first. Entries without a creation time sort last because they map
    // to OffsetDateTime.MIN, and that same value becomes their release date.
    return modelsList
      .data()
      .sortedByDescending { it.getModelCreatedOrDefault() }
      .map { modelDetails ->
        toModelDetails(
          modelId = modelDetails.id(),
          modelDisplayName = modelDetails.displayName(),
          modelReleaseDate = modelDetails.getModelCreatedOrDefault().toInstant().toKotlinInstant(),
        )
      }
  }

  // Every model gets a fixed 200000-token input limit, while the output limit depends on the id.
  private fun toModelConfig(
    providerUUID: String,
    modelId: String,
    modelDisplayName: String,
  ): ModelConfig =
    ModelConfig(
      modelId,
      PROVIDER_CLASS,
      providerUUID,
      modelDisplayName,
      supportedImageMimeTypes = supportedImageMimeTypes,
      inputTokenLimit = 200000,
      outputTokenLimit = outputTokenLimit(modelId),
      supportsFunctionCalling = true,
      supportsSystemInstructions = true,
      supportsCodeExecution = false,
      supportsResponseSchema = false,
    )

  // Uses the same token limits as toModelConfig, so a fetched model reports the values it will
  // have once configured.
  private fun toModelDetails(
    modelId: String,
    modelDisplayName: String,
    modelReleaseDate: Instant,
  ): ModelDetails =
    ModelDetails(
      modelDisplayName,
      modelId,
      false,
      inputTokenLimit = 200000,
      outputTokenLimit = outputTokenLimit(modelId),
      releaseDate = modelReleaseDate,
    )

  internal companion object {
    const val PROVIDER_CLASS = "anthropic"

    // The API version path segment.
    private const val API_VERSION = "/v1"
    internal const val MODELS_ENDPOINT = "/models"
    // This resolves to "/v1/models".
    internal const val MODELS_PATH = "$API_VERSION$MODELS_ENDPOINT"

    // Matches a trailing version segment such as `/v1`.
    val VERSION_PATTERN = Regex("""/v\d+$""")

    // Checking the raw field first means a null or absent creation time gives MIN instead of
    // making createdAt() fail.
    internal fun ModelInfo.getModelCreatedOrDefault(): OffsetDateTime =
      if (_createdAt().isNull() || _createdAt().isMissing()) OffsetDateTime.MIN else createdAt()

    // Applies thinking settings in one of two ways, chosen by model id. When thoughts are not
    // requested, both branches disable thinking.
    @Suppress("DEPRECATION")
    fun MessageCreateParams.Builder.configureThinking(
      id: String,
      thinkingConfig: ThinkingConfig?,
    ) {
      // Any id not listed in the first branch, including unrecognised ones, falls to the adaptive
      // branch.
      when (Model.of(id).value()) {
        Model.Value.CLAUDE_3_HAIKU_20240307,
        Model.Value.CLAUDE_HAIKU_4_5,
        Model.Value.CLAUDE_HAIKU_4_5_20251001,
        Model.Value.CLAUDE_OPUS_4_5,
        Model.Value.CLAUDE_OPUS_4_5_20251101,
        Model.Value.CLAUDE_SONNET_4_5,
        Model.Value.CLAUDE_SONNET_4_5_20250929,
        Model.Value.CLAUDE_OPUS_4_1,
        Model.Value.CLAUDE_OPUS_4_1_20250805,
        Model.Value.CLAUDE_OPUS_4_0,
        Model.Value.CLAUDE_OPUS_4_20250514,
        Model.Value.CLAUDE_SONNET_4_0,
        Model.Value.CLAUDE_SONNET_4_20250514 -> {
          if (thinkingConfig?.includeThoughts == true) {
            // The budget is used as given, so 2048 becomes 2048L; a null budget becomes 8192.
            this.enabledThinking(thinkingConfig.thinkingBudget?.toLong() ?: 8192)
          } else {
            this.thinking(ThinkingConfigDisabled.builder().build())
          }
        }
        else ->
          if (thinkingConfig?.includeThoughts == true) {
            // Adaptive thinking takes no budget, so thinkingBudget is ignored for these models and
            // only summarized thoughts are shown.
            this.thinking(
              ThinkingConfigAdaptive.builder()
                .display(ThinkingConfigAdaptive.Display.SUMMARIZED)
                .build()
            )
          } else {
            this.thinking(ThinkingConfigDisabled.builder().build())
          }
      }
    }
  }

  // These three fields are the cache key and the cached client. They are read and written only
  // inside the synchronized clientForKey.
  private var apiKey: String? = null
  private var baseUrl: String? = null
  private var clientAsync: AnthropicClientAsync? = null

  // Only one client is cached per provider instance. A request with a different key or URL replaces
  // the previous client without closing it, since a running request may still use it; the client
  // library closes a client once nothing holds it. Synchronized keeps concurrent callers from
  // replacing a client another caller just built.
  @Synchronized
  private fun clientForKey(apiKey: String, baseUrl: String? = null): AnthropicClientAsync {
    val existingClient = clientAsync
    // A cached client is reused only when both the key and the URL match. For example, the same
    // key with the URL changed from null to a custom one builds a new client.
    if (existingClient != null && this.apiKey == apiKey && this.baseUrl == baseUrl) {
      return existingClient
    }

    // fromEnv runs first, so the explicit apiKey and a non-blank baseUrl then override anything it
    // read. A null or blank baseUrl leaves the environment or default URL in place.
    val newClient =
      AnthropicOkHttpClientAsync.builder()
        .fromEnv()
        .apiKey(apiKey)
        .apply { if (!baseUrl.isNullOrBlank()) baseUrl(baseUrl) }
        .build()

    // The key fields are updated together with the client, so the next call compares against the
    // client actually stored.
    this.apiKey = apiKey
    this.baseUrl = baseUrl
    clientAsync = newClient
    return newClient
  }

  // Opus 4.7 and 4.6 get 128000 output tokens. Every other id, including unrecognised ones, gets
  // 64000.
  private fun outputTokenLimit(id: String): Int =
    when (Model.of(id).value()) {
      Model.Value.CLAUDE_OPUS_4_7,
      Model.Value.CLAUDE_OPUS_4_6 -> 128000
      else -> 64000
    }
}
