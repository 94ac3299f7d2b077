package com.android.studio.ml.backends.settings

import com.intellij.openapi.components.Service
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.ide.passwordSafe.PasswordSafe

/** Keeps the API keys of remote model providers in the IDE's password store, by provider UUID. */
@Service(Service.Level.APP)
class RemoteModelProvidersApiKeyService {
  private fun attributes(providerUUID: String) = CredentialAttributes("com.android.studio.ml.remoteModelProvider.$providerUUID")

  fun getApiKey(providerUUID: String): String? = PasswordSafe.instance.getPassword(attributes(providerUUID))

  /** Stores [apiKey]; an empty key removes the stored one. */
  fun setApiKey(providerUUID: String, apiKey: String) {
    PasswordSafe.instance.set(attributes(providerUUID), apiKey.takeIf { it.isNotEmpty() }?.let { Credentials(providerUUID, it) })
  }

  fun hasApiKey(providerUUID: String): Boolean = !getApiKey(providerUUID).isNullOrEmpty()

  companion object {
    @JvmStatic
    fun getInstance(): RemoteModelProvidersApiKeyService = com.intellij.openapi.components.service()
  }
}
