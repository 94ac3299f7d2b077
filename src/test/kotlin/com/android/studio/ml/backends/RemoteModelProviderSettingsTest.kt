/*
 * Checks the remote-providers section of the model providers settings against a local model
 * server. The first test adds a provider by URL and key, validates it and fetches its model list.
 * It then saves it, checks that the key goes to the API-key service and not into the settings JSON
 * in the config directory. The second test loads a legacy entry and checks that its schema is
 * inferred and its key moved aside. It also checks that validation points at the first bad URL by
 * index and that a failed fetch names the URL and schema.
 */
package com.android.studio.ml.backends

import com.android.studio.ml.backends.settings.RemoteModelProviderSettings
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.backends.settings.RemoteValidationError
import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderData.RemoteProviderData.ApiSchema
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.data.ValidationDetails
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The remote providers section of the model providers settings, as plugin.xml registers it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RemoteModelProviderSettingsTest {
  /**
   * Property initializers and init blocks run in declaration order, so the server starts before
   * the application is set up. PER_CLASS gives all tests this one server, and stop closes it after
   * the last test.
   */
  private val server = ModelServer().start()

  init {
    TestIde.application()
  }

  @AfterAll
  fun stop() = server.close()

  /**
   * Looked up afresh on every access. single() fails if the remote settings section is missing or
   * registered twice.
   */
  private val settings: ModelProviderSettingsConfiguration
    get() = ModelProviderSettingsConfiguration.EP_NAME.extensionList.filterIsInstance<RemoteModelProviderSettings>().single()

  /**
   * The key defaults to empty; the first test sets it afterwards through the data's key holder,
   * the way typing into the form would.
   */
  private fun remote(url: String, schema: ApiSchema? = null, apiKey: String = "") =
    ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = url, apiKey = apiKey, schema = schema))

  @Test
  fun `a provider added by URL and key lists its models, and its key is saved apart from the settings`() = runBlocking {
    val provider = remote("${server.baseUrl}/v1/", ApiSchema.OPENAI)
    val providers = mutableListOf(provider)
    // Loading must come first so the provider's data is set up before the key is put into its
    // holder.
    settings.loadDefaultSettings(providers)
    val data = provider.providerData as ProviderData.RemoteProviderData
    data.apiKeyHolder.set("sk-typed-key")
    // The base URL ends in "/v1/" and the schema is given, so validation reports no error.
    assertEquals(ValidationDetails.NO_ERROR_INSTANCE, settings.doDataValidations(providers))

    // fetchModels returns a Result; getOrThrow turns a failed fetch into a test failure that
    // carries its cause.
    val models = settings.fetchModels(provider).getOrThrow()
    assertEquals(listOf("standin-model"), models.map { it.identifier })

    provider.modelList = models
    // The settings are saved before the state manager writes the provider list. After both, the
    // key must be readable from the key service under the provider's UUID.
    settings.saveSettings(providers)
    ModelDataStateManager.getInstance().saveState(providers)
    assertEquals("sk-typed-key", RemoteModelProvidersApiKeyService.getInstance().getApiKey(provider.providerUUID))
    assertTrue(settings.shouldRefreshModels(provider))
    // The saved JSON must not contain the typed key anywhere.
    assertFalse(Files.readString(PathManager.getConfigDir().resolve("options/modelProviders.json")).contains("sk-typed-key"))
  }

  @Test
  fun `legacy settings are migrated and bad URLs are refused`() = runBlocking {
    // The legacy entry sets remoteData rather than providerData and gives no schema, only an
    // Anthropic URL and a plain key.
    val legacy = ProviderDetails(ProviderType.REMOTE, remoteData = ProviderData.RemoteProviderData(url = "https://api.anthropic.com", apiKey = "sk-old"))
    val providers = mutableListOf(legacy, remote(" "), remote("not a url"))
    settings.loadDefaultSettings(providers)
    val data = legacy.providerData as ProviderData.RemoteProviderData
    // After loading, the schema is ANTHROPIC, inferred from the URL, and the plain key now sits in
    // the key holder.
    assertEquals(ApiSchema.ANTHROPIC, data.schema)
    assertEquals("sk-old", data.apiKeyHolder.get())
    settings.saveSettings(providers)
    // Saving empties the plain key field and keeps the key only in the key service.
    assertEquals("", data.apiKey)
    assertEquals("sk-old", RemoteModelProvidersApiKeyService.getInstance().getApiKey(legacy.providerUUID))

    // ValidationDetails holds the error and the index of the entry that failed. In [legacy, " ",
    // "not a url"] the first bad entry is the blank URL at index 1. Dropping the legacy entry and
    // reversing gives ["not a url", " "], so InvalidUrl is reported at index 0. Validation reports
    // the first failure in list order.
    assertEquals(ValidationDetails(RemoteValidationError.EmptyProviderUrl, 1), settings.doDataValidations(providers))
    assertEquals(ValidationDetails(RemoteValidationError.InvalidUrl, 0), settings.doDataValidations(providers.drop(1).reversed()))
    // The fetch must fail as a Result, not by throwing.
    val failure = settings.fetchModels(remote("http://127.0.0.1:1/v1", ApiSchema.OPENAI)).exceptionOrNull()!!
    // The message must name the base URL with "/models" appended and the schema name.
    assertTrue(failure.message!!.startsWith("Request to \"http://127.0.0.1:1/v1/models\" using schema OPENAI failed"), failure.message)
  }
}
