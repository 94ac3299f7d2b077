/*
 * Manages remote chat model providers within the settings framework. On load it migrates older
 * entries, infers a missing API schema from the URL, and attaches an API key holder to each entry;
 * on save it writes changed keys to the key service. It also validates provider URLs and fetches
 * model lists. fetchModels uses the apiKeyHolder that loadDefaultSettings assigns, picks an
 * Anthropic or OpenAI provider from the entry's schema, reads the key on the IO dispatcher and
 * returns failures as Result values. The flags and key service come from lambdas that are invoked
 * at each use, not once at construction.
 */
package com.android.studio.ml.backends.settings

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.RemoteModelProvideType
import com.android.studio.ml.backends.anthropic.AnthropicChatModelProvider
import com.android.studio.ml.backends.openai.OpenAiChatModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.ApiKeyHolder
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderSettings
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.data.ValidationDetails
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.io.URLUtil
import java.util.concurrent.Executor
import javax.swing.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoteModelProviderSettings(
  private val studioBotFlags: () -> StudioBotFlags = { StudioBotFlags.getInstance() },
  private val remoteApiKeyService: () -> RemoteModelProvidersApiKeyService = {
    RemoteModelProvidersApiKeyService.getInstance()
  },
  private val backgroundExecutor: Executor = Executor { r ->
    ApplicationManager.getApplication().executeOnPooledThread(r)
  },
) : ModelProviderSettingsConfiguration {

  private val logger = Logger.getInstance(RemoteModelProviderSettings::class.java)

  override val supportedProviderType = ProviderType.REMOTE

  private val icon: Icon = AllIcons.Nodes.PpWeb

  companion object {
    private val logger = Logger.getInstance(Companion::class.java)
    /**
     * Matched as a plain substring of the provider URL when migrateRemoteData infers a missing
     * schema.
     */
    private const val ANTHROPIC_DOMAIN = "api.anthropic.com"
  }

  @Suppress("UnstableApiUsage")
  override fun providerInfoUiConfiguration(
    getCurrentProvider: () -> ProviderDetails,
    /* Called when parent UI should be refreshed after a change */
    refreshParentUi: () -> Unit,
    project: Project,
    disposable: Disposable,
  ): RemoteModelProviderInfoPanel {
    // The panel gets ::fetchModels, so model lists shown in the UI come through the same lookup,
    // URL check and error wrapping as other callers.
    return RemoteModelProviderInfoPanel(
      supportedProviderType,
      getCurrentProvider,
      refreshParentUi,
      ::fetchModels,
      disposable,
    )
  }

  override fun loadDefaultSettings(providerDetails: MutableList<ProviderDetails>) {
    // With the flag off, every REMOTE entry is removed from the caller's mutable list, and no
    // migration or key holder setup happens.
    if (!studioBotFlags().isRemoteModelsEnabled) {
      providerDetails.removeIf { it.providerType == ProviderType.REMOTE }
      return
    }

    // Migration must come first, because the loop below looks only at providerData, which older
    // entries leave null until their remoteData is moved into it.
    migrateRemoteData(providerDetails)

    providerDetails
      .filter { it.providerType == ProviderType.REMOTE }
      .forEach { provider ->
        (provider.providerData as? ProviderData.RemoteProviderData)?.let { remoteData ->
          // The legacy apiKey from old configs seeds the holder; the stored key is read from the
          // API key service.
          val legacyApiKey = remoteData.apiKey

          // Every load replaces any earlier holder. The key service lookup is keyed by
          // providerUUID and is passed as a lambda instead of being called here.
          remoteData.apiKeyHolder =
            ApiKeyHolder(legacyApiKey) { remoteApiKeyService().getApiKey(provider.providerUUID) }
        }
      }
  }

  override fun saveSettings(providerDetails: List<ProviderDetails>) {
    providerDetails
      .filter { it.providerType == ProviderType.REMOTE }
      .forEach {
        (it.providerData as? ProviderData.RemoteProviderData)?.apiKeyHolder?.let { holder ->
          if (holder.isModified) {
            // Only holders marked modified are written, so an unchanged key causes no write to the
            // key service.
            remoteApiKeyService().setApiKey(it.providerUUID, holder.get())
          }
        }
        (it.providerData as? ProviderData.RemoteProviderData)?.apiKey = ""
      }
  }

  private fun migrateRemoteData(providerDetails: List<ProviderDetails>) {
    providerDetails
      .filter { it.providerType == ProviderType.REMOTE }
      .forEach { provider ->
        if (provider.providerData == null) {
          // Runs only when providerData is null, and it clears remoteData so the entry is not
          // migrated twice.
          provider.providerData = provider.remoteData
          provider.remoteData = null
        }
        (provider.providerData as? ProviderData.RemoteProviderData)?.apply {
          // An existing schema is kept. For a missing one, a URL containing api.anthropic.com gets
          // ANTHROPIC, and any other URL, such as a local server address, gets OPENAI.
          if (schema == null) {
            schema =
              if (url.contains(ANTHROPIC_DOMAIN)) {
                ProviderData.RemoteProviderData.ApiSchema.ANTHROPIC
              } else {
                ProviderData.RemoteProviderData.ApiSchema.OPENAI
              }
          }
        }
      }
  }

  override suspend fun fetchModels(
    providerDetails: ProviderDetails
  ): Result<List<ModelDetails>> {
    val providerData = providerDetails.providerData as? ProviderData.RemoteProviderData
      ?: return Result.failure(RuntimeException("Unexpected provider data for remote: ${providerDetails.providerData}"))

    val schema = providerData.schema
      ?: return Result.failure(RuntimeException("Provider is missing API schema information."))

    val remoteProviderType =  when(schema) {
      ProviderData.RemoteProviderData.ApiSchema.OPENAI -> RemoteModelProvideType.OpenAI
      ProviderData.RemoteProviderData.ApiSchema.ANTHROPIC -> RemoteModelProvideType.Anthropic
    }
    val baseUrl = transformUrl(
      providerData.url,
      remoteProviderType
    )

    // The check runs on the transformed URL, so it tests the address that is actually requested.
    if (!URLUtil.URL_PATTERN.matcher(baseUrl).matches()) {
      // This case should ideally be caught by the UI validation before calling this.
      return Result.failure(IllegalArgumentException("Invalid URL"))
    }
    val allProviders = ChatModelProvider.allProviders
    // The path is used only to build the error message below, and the call is null when no
    // matching provider is registered.
    val (fetchCall, modelsPath) =
      when (remoteProviderType) {
        RemoteModelProvideType.Anthropic ->{
          // The first AnthropicChatModelProvider among ChatModelProvider.allProviders is used, and
          // if there is none the result is "Provider not found".
          val anthropicProvider = allProviders.filterIsInstance<AnthropicChatModelProvider>().firstOrNull()
          val call = anthropicProvider?.let{
            provider -> suspend {
            // The key is read on Dispatchers.IO because the holder's lookup can reach the key
            // service.
            val apiKey = withContext(Dispatchers.IO) { providerData.apiKeyHolder.get() }
            provider.fetchModels(
              providerDetails.providerUUID,
              baseUrl,
              apiKey,
              providerData.apiKeyHeader,
            )
          }
          }
          call to "/v1/models"
        }
        RemoteModelProvideType.OpenAI ->{
          val openAiProvider = allProviders.filterIsInstance<OpenAiChatModelProvider>().firstOrNull()
          val call = openAiProvider?.let {
            provider -> suspend {
            val apiKey = withContext(Dispatchers.IO) { providerData.apiKeyHolder.get() }
            provider.fetchModels(
              providerDetails.providerUUID,
              baseUrl,
              apiKey,
              providerData.apiKeyHeader,
            )
          }}
          call to "/models"
        }
      }
    if (fetchCall==null){
      return Result.failure(RuntimeException("Provider not found"))
    }
    return try {
      // Any exception becomes a failure naming the attempted address. For example, an
      // OpenAI-schema base of host:8080 is reported as host:8080/models.
      Result.success(fetchCall.invoke())
    } catch (e: Exception) {
      Result.failure(
        RuntimeException(
          "Request to \"${baseUrl +  modelsPath}\" using schema ${providerData.schema} failed with error: ${e.message}. Ensure your URL and schema are correct.",
          e,
        )
      )
    }
  }

  override fun getIcon(): Icon = this.icon

  // Stops at the first invalid REMOTE entry and returns its position in the list, skipping entries
  // of other provider types. A URL made only of whitespace counts as empty after trimming.
  override fun doDataValidations(providers: List<ProviderDetails>): ValidationDetails {
    providers.forEachIndexed { index, provider ->
      if (provider.providerType == ProviderType.REMOTE) {
        val remoteData = provider.providerData as? ProviderData.RemoteProviderData
        val url = remoteData?.url?.trim()
        if (url.isNullOrBlank()) {
          return ValidationDetails(RemoteValidationError.EmptyProviderUrl, index)
        }
        if (!URLUtil.URL_PATTERN.matcher(url).matches()) {
          return ValidationDetails(RemoteValidationError.InvalidUrl, index)
        }
      }
    }
    return ValidationDetails.NO_ERROR_INSTANCE
  }

  override fun canHandleProviderSettingsTag(tagName: String): Class<out ProviderSettings>? {
    // Compares the tag with the simple class name, so only the tag RemoteProviderData maps to this
    // settings class.
    return if (tagName == ProviderData.RemoteProviderData::class.simpleName) {
      ProviderData.RemoteProviderData::class.java
    } else {
      null
    }
  }

  override fun shouldRefreshModels(providerDetails: ProviderDetails): Boolean {
    // A refresh is suggested only when the key service has a key stored for this UUID. A key that
    // is only held in an unsaved holder does not count.
    return remoteApiKeyService().hasApiKey(providerDetails.providerUUID)
  }

}
