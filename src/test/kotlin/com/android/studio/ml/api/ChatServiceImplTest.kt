/*
 * Tests the chat service that other IDE features call, using an OpenAI-schema remote provider that
 * points at a local model server. Setup stores an API key, fetches the server's models, enables
 * them all and saves the provider in place of any other OpenAI-schema providers. The test then
 * waits until the provider reports Available. It checks that staging only fills the query box, and
 * that a sent prompt opens a titled session whose answer appears in the timeline. Afterwards it
 * restores the saved providers.
 */
package com.android.studio.ml.api

import com.android.studio.ml.ChatBotEvent.EntryPoint
import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.backends.openai.OpenAiChatModelProvider
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

class ChatServiceImplTest {
  @Test
  fun `IDE features stage a query in the chat's query box and send prompts the chat answers`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        runBlocking {
          // The test needs exactly one OpenAI chat provider; single() fails otherwise.
          val openAi = ChatModelProvider.allProviders.filterIsInstance<OpenAiChatModelProvider>().single()
          val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = "${server.baseUrl}/v1", schema = ProviderData.RemoteProviderData.ApiSchema.OPENAI))
          RemoteModelProvidersApiKeyService.getInstance().setApiKey(provider.providerUUID, "sk-test")
          // Models come from the server's /v1 endpoint with the test key; copy(enabled = true)
          // turns each one on before the provider is saved.
          provider.modelList = openAi.fetchModels(provider.providerUUID, "${server.baseUrl}/v1", "sk-test", "").map { it.copy(enabled = true) }
          val manager = ModelDataStateManager.getInstance()
          // The earlier list is kept for finally; other OpenAI-schema providers are filtered out,
          // which leaves this one as the only OpenAI source.
          val before = manager.loadState()
          manager.saveState(before.filter { (it.providerData as? ProviderData.RemoteProviderData)?.schema != ProviderData.RemoteProviderData.ApiSchema.OPENAI } + provider)
          try {
            // The saved state takes effect asynchronously, so the test waits for the v1 state to
            // become Available.
            withTimeout(30_000) { openAi.v1State.first { it is ChatModelProviderState.Available } }
            val chat = StudioBot.getInstance().chat(project)
            val timeline = project.service<ComposeChatTimelineController>()

            // Staging opens the tool window and fills its query box; nothing is sent.
            chat.stageChatQuery("Explain this code", EntryPoint.OTHER_EDITOR)
            assertTrue(ToolWindowManager.getInstance(project).getToolWindow("StudioBot")!!.isVisible)
            // The staged text reaches the controller's flow asynchronously and is awaited; an
            // empty message list then shows that nothing was sent.
            withTimeout(30_000) { timeline.stagedQuery.first { it == "Explain this code" } }
            assertTrue((timeline.timelineState.value as? TimelineState.Content)?.messages.orEmpty().isEmpty())

            // A prompt sent by a feature runs in a session of its own, and its answer shows in the timeline.
            val prompt = PromptBuilderImpl(project).apply { userMessage { text("How do I sort a list?", emptyList()) } }.build()
            chat.sendChatQuery(prompt, EntryPoint.OTHER, "Sort a list")
            // Polls every 20 ms until the last bot response has a markdown chunk and the timeline
            // is no longer receiving, so a partly streamed answer is never compared. The trailing
            // empty string only satisfies the compiler, because the loop either returns or times
            // out.
            val answer =
              withTimeout(30_000) {
                while (true) {
                  val content = timeline.timelineState.value as? TimelineState.Content
                  val text = content?.messages?.filterIsInstance<ComposeMessage.BotResponse>()?.lastOrNull()
                    ?.chunks?.filterIsInstance<ComposeChunk.UnifiedMarkdown>()?.firstOrNull()?.rawMarkdown
                  if (text != null && !content.isBusyReceiving) return@withTimeout text
                  delay(20)
                }
                @Suppress("UNREACHABLE_CODE") ""
              }
            assertEquals("You asked: How do I sort a list?", answer)
            // The title passed to sendChatQuery becomes the new session's title, and afterwards
            // the chat must accept a new query in chat mode.
            assertEquals("Sort a list", timeline.activeSessionInfo.value!!.sessionInfo.title)
            assertTrue(chat.isReadyToReceiveQuery(ResponseMode.Chat))
          } finally {
            // Restoring the earlier providers runs even when an assertion fails.
            manager.saveState(before)
            // Other tests read the provider's state next: wait until it no longer lists this provider.
            withTimeout(30_000) { openAi.v1State.first { s -> s !is ChatModelProviderState.Available || s.configs.none { it.providerName == provider.providerUUID } } }
          }
        }
      }
    }
  }
}
