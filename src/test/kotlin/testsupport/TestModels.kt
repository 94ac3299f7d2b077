package testsupport

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.backends.openai.OpenAiChatModelProvider
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Model
import com.google.studiobot.agentsdk.models.ModelId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.modelserver.ModelServer

/** Chat models of the stand-in model server, set up the way the user sets up a remote provider. */
object TestModels {
  /** The server's model through the OpenAI-compatible provider. */
  fun openAi(server: ModelServer): Model = runBlocking {
    TestIde.application()
    val url = "${server.baseUrl}/v1"
    val openAi = ChatModelProvider.allProviders.filterIsInstance<OpenAiChatModelProvider>().single()
    val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = url, schema = ProviderData.RemoteProviderData.ApiSchema.OPENAI))
    RemoteModelProvidersApiKeyService.getInstance().setApiKey(provider.providerUUID, "sk-test")
    provider.modelList = openAi.fetchModels(provider.providerUUID, url, "sk-test", "").map { it.copy(enabled = true) }
    val manager = ModelDataStateManager.getInstance()
    val before = manager.loadState()
    manager.saveState(before + provider)
    val id = ModelId.Custom("openai", provider.providerUUID, provider.modelList.first().identifier)
    val model = ChatModelProvider.getModel(id) ?: error("The stand-in server's model is not available")
    // The model keeps its server; the provider list goes back to what it was, for other tests.
    manager.saveState(before)
    withTimeout(30_000) {
      openAi.v1State.first { state -> state !is ChatModelProviderState.Available || state.configs.none { it.providerName == provider.providerUUID } }
    }
    model
  }
}
