/*
 * Runs the Compose chat timeline against a ModelServer set up as an OpenAI-compatible remote
 * provider. withChat registers that provider, waits until it is available and hands the project's
 * ComposeChatTimelineController to each test. It restores the saved providers afterwards.
 * awaitMessages polls the timeline until it is idle and a condition on its messages holds, and the
 * tests use it to pace questions, model errors, Stop, slash commands and the recent chats list.
 * Counts go up in pairs of a query and its reply, while /clear and clearHistory empty the
 * timeline.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ChatModelProvider
import com.google.tools.intellij.aiplugin.SmlIjBundle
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
import com.android.studio.ml.bot.action.ChatData
import com.android.studio.ml.bot.action.ChatItem
import com.android.studio.ml.bot.action.RecentChatsState
import com.intellij.openapi.components.service
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import java.awt.datatransfer.DataFlavor
import java.nio.file.Files
import standin.modelserver.StandInResponse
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
  /** Sets up an OpenAI-compatible provider at [server], runs [block] with the project's chat timeline, and removes the provider. */
  private fun withChat(server: ModelServer, block: suspend (Project, ComposeChatTimelineController) -> Unit) {
    TestIde.withProject { project ->
      runBlocking {
        // The user sets up an OpenAI-compatible provider at the stand-in model server.
        val openAi = ChatModelProvider.allProviders.filterIsInstance<OpenAiChatModelProvider>().single()
        val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = "${server.baseUrl}/v1", schema = ProviderData.RemoteProviderData.ApiSchema.OPENAI))
        // The API key is stored under the new provider's UUID, the same id fetchModels is called
        // with.
        RemoteModelProvidersApiKeyService.getInstance().setApiKey(provider.providerUUID, "sk-test")
        // The server's models are fetched with that key, and every one of them is enabled.
        provider.modelList = openAi.fetchModels(provider.providerUUID, "${server.baseUrl}/v1", "sk-test", "").map { it.copy(enabled = true) }
        val manager = ModelDataStateManager.getInstance()
        val before = manager.loadState()
        // Keeps every saved provider except remote ones with the OpenAI schema and adds this one.
        // That leaves a single OpenAI-schema remote provider during the test.
        manager.saveState(before.filter { (it.providerData as? ProviderData.RemoteProviderData)?.schema != ProviderData.RemoteProviderData.ApiSchema.OPENAI } + provider)
        try {
          // The block runs only once the provider's state is Available.
          withTimeout(30_000) { openAi.v1State.first { it is ChatModelProviderState.Available } }
          block(project, project.service<ComposeChatTimelineController>())
        } finally {
          // Leave the application's providers as they were for the other tests in this JVM, and wait
          // until the provider's state no longer lists this one.
          manager.saveState(before)
          withTimeout(30_000) { openAi.v1State.first { s -> s !is ChatModelProviderState.Available || s.configs.none { it.providerName == provider.providerUUID } } }
        }
      }
    }
  }

  /** The timeline's messages once it is no longer receiving and [done] holds for them. */
  private suspend fun ComposeChatTimelineController.awaitMessages(done: (List<ComposeMessage>) -> Boolean): List<ComposeMessage> =
    withTimeout(30_000) {
      while (true) {
        val content = timelineState.value as? TimelineState.Content
        // Busy read from the collector itself: the combined state can lag behind it.
        if (content != null && !conversationCollector.isBusyReceiving.value && done(content.messages)) return@withTimeout content.messages
        delay(20)
      }
      @Suppress("UNREACHABLE_CODE") emptyList()
    }

  @Test
  fun `a question typed into the chat gets the model's answer as timeline messages, kept in the session`() {
    ModelServer().start().use { server ->
      withChat(server) { project, controller ->
        controller.submitQuery("How do I sort a list?\nin Kotlin").join()

        // Waits in the same way as awaitMessages, but reads busy from the combined state and
        // returns the answer's markdown once there are exactly two messages.
        val response =
          withTimeout(30_000) {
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
        // The question message keeps both lines.
        assertEquals("How do I sort a list?\nin Kotlin", (question.chunks.single() as ComposeChunk.Text).text)

        // The exchange is kept in the chat session, titled by the question.
        val session = controller.activeSessionInfo.value!!.sessionInfo
        assertEquals("How do I sort a list?", session.title)
        // The stored entries are read for the Guest user, under whom this session is kept.
        val entries = SessionManager.getInstance(project).getSession(SessionManager.User.Guest, session)!!.entries.value
        assertTrue(entries.size >= 3, "request, answer and end stored: $entries")
        assertEquals(ResponseMode.Chat, session.responseMode)
      }
    }
  }

  @Test
  fun `a model error shows as an error message, and Stop ends an answer that does not come`() {
    ModelServer().start().use { server ->
      withChat(server) { _, controller ->
        for (path in listOf("/v1/chat/completions", "/v1/responses")) {
          // Both chat endpoints answer every POST with HTTP 429, whichever API the provider calls.
          server.addRoute("POST", path) { StandInResponse.error(429, "Quota exceeded for today") }
        }
        controller.submitQuery("Hello?").join()
        // Exactly one Error chunk must appear across all the messages.
        val error = controller.awaitMessages { messages -> messages.any { m -> m.chunks.any { it is ComposeChunk.Error } } }
          .flatMap { it.chunks }.filterIsInstance<ComposeChunk.Error>().single()
        // The chat's provider (the code-assist one) words the server's 429 as its quota error.
        assertTrue(SmlIjBundle.message("aiplugin.error.resource.exhausted.text.managedProject") in error.rawMarkdown, error.rawMarkdown)

        // The latch opens once the server has received the request. The route then holds the
        // request for 30 seconds, so no answer arrives while the test runs.
        val answering = java.util.concurrent.CountDownLatch(1)
        for (path in listOf("/v1/chat/completions", "/v1/responses")) {
          server.addRoute("POST", path) { answering.countDown(); Thread.sleep(30_000); StandInResponse.error(500, "too late") }
        }
        val job = controller.submitQuery("Are you there?")
        withTimeout(30_000) { while (answering.count > 0) delay(20) }
        // The timeline is busy while the request is held.
        assertTrue((controller.timelineState.value as TimelineState.Content).isBusyReceiving)
        controller.stop()
        // Stop cancels the query's job, which then completes as cancelled.
        withTimeout(30_000) { job.join() }
        assertTrue(job.isCancelled)
        // Waits only for the timeline to stop receiving.
        controller.awaitMessages { true }
      }
    }
  }

  @Test
  fun `slash commands run in the chat without the model`() {
    ModelServer().start().use { server ->
      withChat(server) { _, controller ->
        controller.submitQuery("/help").join()
        // The command and its reply: 2 messages.
        val help = controller.awaitMessages { it.size == 2 }.last()
        assertTrue(help.chunks.any { "/clear" in it.toString() }, "help lists the commands: $help")

        val before = controller.activeSessionInfo.value!!.sessionInfo.id
        controller.submitQuery("/clear").join()
        // /clear opens a new session, whose timeline is empty.
        withTimeout(30_000) { controller.activeSessionInfo.first { it != null && it.sessionInfo.id != before } }
        controller.awaitMessages { it.isEmpty() }

        controller.submitQuery("What is a coroutine?").join()
        controller.awaitMessages { it.size == 2 && it.last().chunks.any { chunk -> chunk is ComposeChunk.UnifiedMarkdown } }
        controller.submitQuery("/compress").join()
        // Question, answer, the command and its reply make 4.
        val compressed = controller.awaitMessages { it.size == 4 }.last()
        assertTrue(compressed.chunks.any { "Compressed the chat from" in it.toString() }, "$compressed")
        // clearHistory empties the timeline before the next part.
        controller.clearHistory()
        controller.awaitMessages { it.isEmpty() }

        // The answer's Kotlin block, streamed in pieces, is exported and copied as one block with its language.
        val answer = "Here:\n```kotlin\nfun sum(a: Int, b: Int): Int {\n  return a + b\n}\n```\nDone."
        // The response to this query must equal answer, which the clipboard check after /copy
        // response asserts.
        controller.submitQuery("reply: $answer").join()
        controller.awaitMessages { it.size == 2 && it.last().chunks.any { chunk -> chunk is ComposeChunk.UnifiedMarkdown } }
        controller.submitQuery("/copy response").join()
        controller.awaitMessages { it.size == 4 }
        assertEquals(answer, CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor))
        val exported = Files.createTempDirectory("chat-export").resolve("chat.md")
        controller.submitQuery("/export $exported").join()
        // Question, answer, /copy with its reply and /export with its reply make 6.
        controller.awaitMessages { it.size == 6 }
        // The code block must appear whole in the exported markdown, with its fence, its language
        // and a newline on each side.
        assertTrue("\n$answer\n\n" in Files.readString(exported), Files.readString(exported))
        controller.clearHistory()
        controller.awaitMessages { it.isEmpty() }

        controller.submitQuery("/frobnicate").join()
        val unknown = controller.awaitMessages { it.size == 2 }.last()
        // An unrecognised command is answered without the model, with Unknown command.
        assertTrue(unknown.chunks.any { "Unknown command" in it.toString() }, "$unknown")
      }
    }
  }

  @Test
  fun `the recent chats list the user's chats, and choosing one shows it again`() {
    ModelServer().start().use { server ->
      withChat(server) { _, controller ->
        controller.submitQuery("What is a coroutine?").join()
        controller.awaitMessages { it.size == 2 }
        val first = controller.activeSessionInfo.value!!.sessionInfo

        // This controller is disposed in the finally block.
        val recentChats = controller.createRecentChatsController()
        try {
          // Choosing a new chat switches to a session other than the first one, with no messages.
          recentChats.select(ChatData.NewChat)
          withTimeout(30_000) { controller.activeSessionInfo.first { it != null && it.sessionInfo.id != first.id } }
          controller.awaitMessages { it.isEmpty() }
          val listed =
            withTimeout(30_000) {
              // Waits until the loaded list contains the first session and the list's first item
              // is active.
              recentChats.recentChatsFlow.first { state -> state is RecentChatsState.Loaded && state.items.any { it is ChatItem.ChatSessionItem && it.sessionInfo.id == first.id } && state.items.first().isActive }
            } as RecentChatsState.Loaded
          val item = listed.items.filterIsInstance<ChatItem.ChatSessionItem>().single { it.sessionInfo.id == first.id }
          // The new chat entry heads the list and is the active one.
          assertTrue(listed.items.first() is ChatItem.NewChatItem && listed.items.first().isActive)
          assertEquals("What is a coroutine?", item.sessionInfo.title)

          // Choosing the listed session shows its stored exchange again.
          recentChats.select(ChatData.Existing(item.sessionInfo))
          withTimeout(30_000) { controller.activeSessionInfo.first { it?.sessionInfo?.id == first.id } }
          val shown = controller.awaitMessages { it.size == 2 && it.last().chunks.any { chunk -> chunk is ComposeChunk.UnifiedMarkdown } }
          assertEquals("You asked: What is a coroutine?", shown.last().chunks.filterIsInstance<ComposeChunk.UnifiedMarkdown>().first().rawMarkdown)

          // Deleting the chat shown opens a new one.
          recentChats.delete(ChatData.Existing(item.sessionInfo))
          withTimeout(30_000) { controller.activeSessionInfo.first { it != null && it.sessionInfo.id != first.id } }
        } finally {
          recentChats.dispose()
        }
      }
    }
  }
}
