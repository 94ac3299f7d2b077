package com.android.studio.ml.backends

import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType

/** Looks up the remote model providers the user saved. */
object RemoteModelProviders {
  private const val ANTHROPIC_DOMAIN = "api.anthropic.com"

  /** The saved remote providers that speak [providerClass]. */
  fun remoteProvidersFromSettings(
    modelDataStateManager: ModelDataStateManager,
    providerClass: RemoteModelProvideType,
  ): List<ProviderDetails> =
    modelDataStateManager.loadState().filter {
      it.providerType == ProviderType.REMOTE && typeOf(it.providerData as? ProviderData.RemoteProviderData) == providerClass
    }

  /** The saved provider named [providerName] (its UUID) and its model [modelId], each null if missing. */
  fun findModelDetails(
    modelDataStateManager: ModelDataStateManager,
    providerClass: RemoteModelProvideType,
    providerName: String?,
    modelId: String,
  ): Pair<ProviderDetails?, ModelDetails?> {
    val provider =
      remoteProvidersFromSettings(modelDataStateManager, providerClass).firstOrNull { it.providerUUID == providerName }
    return provider to provider?.modelList?.firstOrNull { it.identifier == modelId }
  }

  /**
   * The protocol a provider at [url] speaks: Anthropic's for its domain or for a saved provider of
   * that URL set to the Anthropic schema, else OpenAI's; null without a URL.
   */
  fun providerTypeForUrl(url: String?): RemoteModelProvideType? {
    if (url.isNullOrBlank()) return null
    if (url.contains(ANTHROPIC_DOMAIN)) return RemoteModelProvideType.Anthropic
    val saved =
      ModelDataStateManager.getInstance().loadState().mapNotNull { it.providerData as? ProviderData.RemoteProviderData }
        .firstOrNull { it.url.trim() == url.trim() }
    return if (saved?.schema == ProviderData.RemoteProviderData.ApiSchema.ANTHROPIC) RemoteModelProvideType.Anthropic
    else RemoteModelProvideType.OpenAI
  }

  private fun typeOf(data: ProviderData.RemoteProviderData?): RemoteModelProvideType? =
    when (data?.schema) {
      ProviderData.RemoteProviderData.ApiSchema.ANTHROPIC -> RemoteModelProvideType.Anthropic
      ProviderData.RemoteProviderData.ApiSchema.OPENAI -> RemoteModelProvideType.OpenAI
      null -> data?.url?.let { if (it.contains(ANTHROPIC_DOMAIN)) RemoteModelProvideType.Anthropic else RemoteModelProvideType.OpenAI }
    }
}
