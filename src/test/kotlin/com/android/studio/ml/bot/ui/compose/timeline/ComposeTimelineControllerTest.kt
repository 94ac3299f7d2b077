package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.backends.openai.OpenAiChatModelProvider
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.intellij.openapi.components.service
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

class ComposeTimelineControllerTest {
  @Test
  fun `a question typed into the chat gets the model's answer as timeline messages, kept in the session`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        runBlocking {
          // The user sets up an OpenAI-compatible provider at the stand-in model server.
          val openAi = ChatModelProvider.allProviders.filterIsInstance<OpenAiChatModelProvider>().single()
          val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = "${server.baseUrl}/v1", schema = ProviderData.RemoteProviderData.ApiSchema.OPENAI))
          RemoteModelProvidersApiKeyService.getInstance().setApiKey(provider.providerUUID, "sk-test")
          provider.modelList = openAi.fetchModels(provider.providerUUID, "${server.baseUrl}/v1", "sk-test", "").map { it.copy(enabled = true) }
          val manager = ModelDataStateManager.getInstance()
          val before = manager.loadState()
          manager.saveState(before.filter { (it.providerData as? ProviderData.RemoteProviderData)?.schema != ProviderData.RemoteProviderData.ApiSchema.OPENAI } + provider)
          try {
          withTimeout(5_000) { openAi.v1State.first { it is ChatModelProviderState.Available } }

          val controller = project.service<ComposeChatTimelineController>()
          controller.submitQuery("How do I sort a list?\nin Kotlin").join()

          val response =
            withTimeout(10_000) {
              while (true) {
                val content = controller.timelineState.value as? TimelineState.Content
                val answer = content?.messages?.filterIsInstance<ComposeMessage.BotResponse>()?.lastOrNull()
                  ?.chunks?.filterIsInstance<ComposeChunk.UnifiedMarkdown>()?.firstOrNull()?.rawMarkdown
                if (answer != null && content.messages.size == 2 && !content.isBusyReceiving) return@withTimeout answer
                delay(20)
              }
              @Suppress("UNREACHABLE_CODE") ""
            }
          assertEquals("You asked: How do I sort a list?", response)
          val question = (controller.timelineState.value as TimelineState.Content).messages.first() as ComposeMessage.UserQuestion
          assertEquals("How do I sort a list?\nin Kotlin", (question.chunks.single() as ComposeChunk.Text).text)

          // The exchange is kept in the chat session, titled by the question.
          val session = controller.activeSessionInfo.value!!.sessionInfo
          assertEquals("How do I sort a list?", session.title)
          val entries = SessionManager.getInstance(project).getSession(SessionManager.User.Guest, session)!!.entries.value
          assertTrue(entries.size >= 3, "request, answer and end stored: $entries")
          assertEquals(ResponseMode.Chat, session.responseMode)
          } finally {
            // Leave the application's providers as they were for the other tests in this JVM.
            manager.saveState(before)
            // Other tests read the provider's state next: wait until it no longer lists this provider.
            withTimeout(5_000) { openAi.v1State.first { s -> s !is ChatModelProviderState.Available || s.configs.none { it.providerName == provider.providerUUID } } }
          }
        }
      }
    }
  }
}
