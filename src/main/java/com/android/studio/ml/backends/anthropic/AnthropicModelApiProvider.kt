/*
 * Exposes the user's enabled Anthropic models as model APIs and configures extended thinking for
 * Anthropic message requests. The state flow recomputes the model list from the flags and the
 * saved provider data each time a settings notification arrives. Each model API gets a lambda that
 * reads the provider's API key and asks clientForKey for a client. That client is cached and
 * shared, and it is replaced when the key or base URL changes. Companion helpers choose between a
 * fixed thinking budget and adaptive effort, depending on the model id.
 */
package com.android.studio.ml.backends.anthropic

import com.android.studio.ml.ChatModelProviderCoroutineScopeService
import com.android.studio.ml.backends.RemoteModelProvideType
import com.android.studio.ml.backends.RemoteModelProviders
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.backends.settings.transformUrl
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderType
import com.anthropic.client.AnthropicClientAsync
import com.anthropic.client.okhttp.AnthropicOkHttpClientAsync
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.Model
import com.anthropic.models.messages.OutputConfig
import com.anthropic.models.messages.ThinkingConfigAdaptive
import com.anthropic.models.messages.ThinkingConfigDisabled
import com.anthropic.models.models.ModelInfo
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ThinkingConfig
import com.google.studiobot.datamodel.models.ThinkingLevel
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Services are passed as suppliers, so each call to computeState or a client lambda looks up the
 * current instance instead of one captured at construction.
 */
internal class AnthropicModelApiProvider(
  coroutineScope: CoroutineScope = ChatModelProviderCoroutineScopeService.getInstance().coroutineScope,
  studioBotSettingsNotificationService: StudioBotSettingsNotificationService = StudioBotSettingsNotificationService.getInstance(),
  private val studioBotFlags: () -> StudioBotFlags = { StudioBotFlags.getInstance() },
  private val modelDataStateManager: () -> ModelDataStateManager = { ModelDataStateManager.getInstance() },
  private val apiKeyService: () -> RemoteModelProvidersApiKeyService = { RemoteModelProvidersApiKeyService.getInstance() },
) : ModelApiProvider {

  override val id: String = ID
  override val name: String = NAME

  // Starts eagerly with a value computed at construction. After that, every settings notification
  // recomputes the whole state, dropping old model APIs and creating new ones.
  override val state: StateFlow<ModelApiProviderState> =
    studioBotSettingsNotificationService.notificationsFlow(null).map { computeState() }.stateIn(coroutineScope, SharingStarted.Eagerly, computeState())

  // These three fields form the client cache key and value; they are only read and written inside
  // the synchronized clientForKey.
  private var apiKey: String? = null
  private var baseUrl: String? = null
  private var clientAsync: AnthropicClientAsync? = null

  // The result is Unavailable if remote models are flagged off, if no remote provider resolves to
  // Anthropic, or if that provider has no enabled models.
  fun computeState(): ModelApiProviderState {
    if (!studioBotFlags().isRemoteModelsEnabled) {
      return ModelApiProviderState.Unavailable
    }
    // Only the first remote provider whose URL is classified as Anthropic is used; any later
    // matches are ignored.
    val provider = modelDataStateManager().loadState().firstOrNull { provider ->
      provider.providerType == ProviderType.REMOTE &&
      RemoteModelProviders.providerTypeForUrl(
        (provider.providerData as? ProviderData.RemoteProviderData)?.url
      ) == RemoteModelProvideType.Anthropic
    }
    val modelList = provider?.modelList?.filter { it.enabled }
    // The provider null check lets the compiler treat provider as non-null in the mapping below.
    if (modelList.isNullOrEmpty() || provider == null) {
      return ModelApiProviderState.Unavailable
    }

    val models = modelList.map { model ->
      val modelConfig = toModelConfig(provider.providerUUID, model.identifier, model.name)
      val url = (provider?.providerData as? ProviderData.RemoteProviderData)?.url?.let { transformUrl(it, RemoteModelProvideType.Anthropic) }
      // The client is built lazily: the key is read each time the lambda runs, so a key edited in
      // settings takes effect without recomputing state.
      AnthropicModelApi(modelConfig, model.identifier, {
        val apiKeyData = apiKeyService().getApiKey(provider.providerUUID)
        clientForKey(apiKeyData ?: "", url)
      })
    }

    return ModelApiProviderState(models)
  }

  private fun toModelConfig(providerUUID: String, modelId: String, modelDisplayName: String): ModelConfig = ModelConfig(
    modelId = modelId,
    modelClass = PROVIDER_CLASS,
    providerUUID = providerUUID,
    modelDisplayName = modelDisplayName,
    supportedInputFormats = setOf(MimeType.JPEG, MimeType.PNG, MimeType.WEBP),
    inputSizeLimit = inputTokenLimit(modelId),
    outputSizeLimit = outputTokenLimit(modelId),
    hasNoResourceLimit = true,
    handlesCoreTools = true,
    isLatencySensitive = false,
    validationPassed = false,
  )

  /** Reuses the cached client while the key and base URL are unchanged; otherwise replaces it. */
  @Synchronized private fun clientForKey(apiKey: String, baseUrl: String? = null): AnthropicClientAsync {
    // Example: a first call with key A and no URL builds a client. A second call with key A and no
    // URL returns that same client. A call with key B builds a new one and closes the A client.
    if (clientAsync != null && this.apiKey == apiKey && this.baseUrl == baseUrl) {
      return clientAsync!!
    }
    
    val builder = AnthropicOkHttpClientAsync.builder().fromEnv().apiKey(apiKey);
    // A null or blank URL leaves the builder's default endpoint in place.
    if(!baseUrl.isNullOrBlank()) {
      builder.baseUrl(baseUrl);
    }
    val clientAsync = builder.build()
    this.apiKey = apiKey
    this.baseUrl = baseUrl
    // The old client is closed only after the new one is built, so a failed build leaves the
    // previous client cached.
    this.clientAsync?.close()
    this.clientAsync = clientAsync
    return clientAsync
  }

  // For example, CLAUDE_OPUS_4_6 gets 1,000,000 input tokens, and every other id falls back to
  // 200,000.
  private fun inputTokenLimit(id: String): Int = when (Model.of(id).value()) {
    Model.Value.CLAUDE_OPUS_4_7, Model.Value.CLAUDE_OPUS_4_6 -> 1_000_000
    else -> 200_000
  }

  // Uses the same model split as the input limit: 128,000 for the two listed Opus ids and 64,000
  // otherwise.
  private fun outputTokenLimit(id: String): Int = when (Model.of(id).value()) {
    Model.Value.CLAUDE_OPUS_4_7, Model.Value.CLAUDE_OPUS_4_6 -> 128_000
    else -> 64_000
  }

  companion object {
    const val ID = "com.android.studio.ml.backends.anthropic.Anthropic"
    const val NAME = "Anthropic"
    const val PROVIDER_CLASS = "anthropic"
    private const val API_VERSION = "/v1"
    const val MODELS_ENDPOINT = "/models"
    /**
     * Resolves to "/v1/models".
     */
    const val MODELS_PATH = "$API_VERSION$MODELS_ENDPOINT"

    /**
     * Matches a version segment only at the very end of a path, such as "/v1" or "/v12", and not
     * "/v1/models".
     */
    val VERSION_PATTERN = Regex("/v\\d+$")
    private const val DEFAULT_THINKING_BUDGET = 8192L

    /**
     * A missing or null creation time becomes OffsetDateTime.MIN, so it compares earlier than any
     * real date.
     */
    internal fun ModelInfo.getModelCreatedOrDefault(): OffsetDateTime {
      return if (_createdAt().isNull() || _createdAt().isMissing()) {
        OffsetDateTime.MIN
      } else {
        createdAt()
      }
    }

    /**
     * Thinking is turned on only when a config is given and includeThoughts is exactly true. A
     * null config, or includeThoughts false or null, explicitly disables it.
     */
    fun MessageCreateParams.Builder.configureThinking(id: String, thinkingConfig:ThinkingConfig?) {
      when (Model.of(id).value()) {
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
        Model.Value.CLAUDE_SONNET_4_20250514,
        Model.Value.CLAUDE_3_HAIKU_20240307 -> {
          // These models take an explicit thinking budget.
          if (thinkingConfig != null && thinkingConfig.includeThoughts == true) {
            // Example: includeThoughts true with a null budget sends a budget of 8192.
            enabledThinking(thinkingConfig.thinkingBudget?.toLong() ?: DEFAULT_THINKING_BUDGET)
          } else {
            thinking(ThinkingConfigDisabled.builder().build())
          }

        }
        else -> {
          // Other models use adaptive thinking with an effort level.
          if (thinkingConfig != null && thinkingConfig.includeThoughts == true) {
            // Effort is set only when a thinking level is given; otherwise adaptive thinking is
            // sent with no output config.
            thinking(ThinkingConfigAdaptive.builder().display(ThinkingConfigAdaptive.Display.SUMMARIZED).build())

            val level = thinkingConfig.thinkingLevel
            if (level != null) {
              val effort = level.toEffort(id)
              if (effort != null) {
                outputConfig(OutputConfig.builder().effort(effort).build())
              }
            }
          } else {
            thinking(ThinkingConfigDisabled.builder().build())
          }
        }
      }
    }

    /**
     * HIGH is raised to MAX for three models; for example, HIGH with CLAUDE_OPUS_4_7 becomes MAX,
     * while HIGH with any other id stays HIGH.
     */
    private fun ThinkingLevel.toEffort(id: String): OutputConfig.Effort = when (this) {
      ThinkingLevel.LOW -> OutputConfig.Effort.LOW
      ThinkingLevel.MEDIUM -> OutputConfig.Effort.MEDIUM
      ThinkingLevel.HIGH -> {
        when (Model.of(id).value()) {
          Model.Value.CLAUDE_SONNET_4_6, Model.Value.CLAUDE_OPUS_4_6, Model.Value.CLAUDE_OPUS_4_7 -> OutputConfig.Effort.MAX
          else -> OutputConfig.Effort.HIGH
        }
      }
    }
  }
}
