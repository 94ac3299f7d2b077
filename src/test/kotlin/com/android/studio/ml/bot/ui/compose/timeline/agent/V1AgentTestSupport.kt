/*
 * Shared setup for the agent tests. withServerModels points the single OpenAI provider at a local
 * ModelServer, runs the test body, then saves the earlier provider list back. awaitMessages polls
 * a timeline controller until its messages satisfy a predicate. Order matters in withServerModels:
 * the API key is stored before models are fetched, and the provider list is saved before waiting
 * for Available. The body runs only once the provider reports Available.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.backends.openai.OpenAiChatModelProvider
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineControllerImpl
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.intellij.openapi.project.Project
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.modelserver.ModelServer
import testsupport.TestIde

/** Opens a project with [files] whose chat models are the stand-in server's (an OpenAI-compatible provider set up by the user). */
fun withServerModels(server: ModelServer, files: Map<String, String> = emptyMap(), block: suspend (Project) -> Unit) {
  TestIde.withProject(files) { project ->
    runBlocking {
      val openAi = ChatModelProvider.allProviders.filterIsInstance<OpenAiChatModelProvider>().single()
      val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = "${server.baseUrl}/v1", schema = ProviderData.RemoteProviderData.ApiSchema.OPENAI))
      RemoteModelProvidersApiKeyService.getInstance().setApiKey(provider.providerUUID, "sk-test")
      // Every fetched model is marked enabled before it is stored on the provider.
      provider.modelList = openAi.fetchModels(provider.providerUUID, "${server.baseUrl}/v1", "sk-test", "").map { it.copy(enabled = true) }
      val manager = ModelDataStateManager.getInstance()
      val before = manager.loadState()
      // Other OpenAI-schema remote providers are dropped and this one is added, while providers of
      // any other schema stay.
      manager.saveState(before.filter { (it.providerData as? ProviderData.RemoteProviderData)?.schema != ProviderData.RemoteProviderData.ApiSchema.OPENAI } + provider)
      try {
        withTimeout(30_000) { openAi.v1State.first { it is ChatModelProviderState.Available } }
        block(project)
      } finally {
        manager.saveState(before)
        // Waits until the provider either leaves Available or lists no config under this
        // provider's UUID, so the next test does not see these models.
        withTimeout(30_000) { openAi.v1State.first { s -> s !is ChatModelProviderState.Available || s.configs.none { it.providerName == provider.providerUUID } } }
      }
    }
  }
}

/** The timeline's messages once [done] holds for them (waits up to 30 s). */
suspend fun ComposeTimelineControllerImpl.awaitMessages(done: (List<ComposeMessage>) -> Boolean): List<ComposeMessage> =
  withTimeout(30_000) {
    // Polls every 20 ms, and states other than Content keep the loop going. When 30 s pass,
    // withTimeout throws TimeoutCancellationException.
    while (true) {
      val content = timelineState.value as? TimelineState.Content
      if (content != null && done(content.messages)) return@withTimeout content.messages
      delay(20)
    }
    // Never reached, because the loop ends only through the return or the timeout. It gives the
    // lambda a List result.
    @Suppress("UNREACHABLE_CODE") emptyList()
  }
