package com.android.studio.ml.modelproviders.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** The settings that each kind of model provider keeps. */
@Serializable
sealed class ProviderData : ProviderSettings {
  /**
   * A provider reached over the network at [url]. Its API key is kept by the key service; [apiKey]
   * only carries a key of settings saved before that, and is blanked on save.
   */
  @Serializable
  class RemoteProviderData(
    var url: String = "",
    var apiKey: String = "",
    var apiKeyHeader: String = "",
    var schema: ApiSchema? = null,
  ) : ProviderData() {
    @Transient var apiKeyHolder: ApiKeyHolder = ApiKeyHolder(apiKey) { null }

    enum class ApiSchema {
      OPENAI,
      ANTHROPIC,
    }
  }

  /** Local model files served by a local inference server. */
  @Serializable
  class GemmaProviderData(
    var storageLocation: String = "",
    var inactivityTimeoutMinutes: Int = 30,
    var parallelRequestProcessing: Boolean = false,
  ) : ProviderData()
}
