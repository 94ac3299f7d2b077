// The stand-in IDE's start points the plug-in's model settings at the stand-in model server: an OpenAI-compatible
// remote provider at the server's URL with its models enabled, saved as the settings page saves one (an earlier
// run's stand-in provider on this machine is replaced).
package standin.ide

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.backends.openai.OpenAiChatModelProvider
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aistudio.GeminiModel
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.intellij.openapi.application.PathManager
import kotlinx.coroutines.runBlocking
import standin.modelserver.LlamaServerExecutable
import standin.modelserver.ModelServer

object ModelServerSettings {
  private val STAND_IN_URL = Regex("""http://127\.0\.0\.1:\d+(/v1)?""")

  fun pointAt(server: ModelServer) {
    val openAi = ChatModelProvider.allProviders.filterIsInstance<OpenAiChatModelProvider>().singleOrNull() ?: return
    val url = "${server.baseUrl}/v1"
    val manager = ModelDataStateManager.getInstance()
    val others = manager.loadState().filterNot { (it.providerData as? ProviderData.RemoteProviderData)?.url?.matches(STAND_IN_URL) == true }
    val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = url, schema = ProviderData.RemoteProviderData.ApiSchema.OPENAI))
    RemoteModelProvidersApiKeyService.getInstance().setApiKey(provider.providerUUID, API_KEY)
    provider.modelList = runBlocking { openAi.fetchModels(provider.providerUUID, url, API_KEY, "") }.map { it.copy(enabled = true) }
    // The V2 (trajectory) UI's agent takes its models from providers of the Anthropic schema; the
    // stand-in server speaks that too, at its root.
    val agentProviders =
      if (!StudioBotFlags.getInstance().isV2UiEnabled) emptyList()
      else
        listOf(
          ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = server.baseUrl, schema = ProviderData.RemoteProviderData.ApiSchema.ANTHROPIC)).also {
            RemoteModelProvidersApiKeyService.getInstance().setApiKey(it.providerUUID, API_KEY)
            it.modelList = provider.modelList
          }
        )
    manager.saveState(others + provider + agentProviders)
    println("model settings: OpenAI-compatible provider at $url with ${provider.modelList.joinToString { it.identifier }}")
    agentProviders.forEach { println("model settings: agent (Anthropic schema) provider at ${server.baseUrl}") }
    // The first-party code-assist and model servers, the Gemini API's image generation and llama-server for local
    // models are played by the stand-in too.
    if (System.getProperty(AiCodeEndpoint.URL_PROPERTY) == null) System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
    if (System.getProperty(AidaEndpoint.URL_PROPERTY) == null) System.setProperty(AidaEndpoint.URL_PROPERTY, server.baseUrl)
    if (System.getProperty(GeminiModel.URL_PROPERTY) == null) System.setProperty(GeminiModel.URL_PROPERTY, server.baseUrl)
    LlamaServerExecutable.install(PathManager.getSystemDir().resolve("llama.cpp"))
  }

  /** The stand-in server takes any key. */
  private const val API_KEY = "standin"
}
