/*
 * Exercises the V1 chat's /export and /import commands against a ModelServer set as the AiCode
 * endpoint. The test points the endpoint's URL property at the server, restarts the test IDE and
 * logs in. It waits for the tool window's timeline and a model provider before asking one
 * question, then exports the chat to a temporary JSON file and imports it. The import must be a
 * new session titled after the file, with the same question and answer, and importing a missing
 * file must produce an error reply.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.Authenticator
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.intellij.openapi.components.service
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** `/export` to a `.json` path and `/import` of that file in the V1 chat. */
class ChatImportTest {
  /**
   * Polls every 20 ms for up to 30 seconds, throwing on timeout. It returns the messages once the
   * timeline shows content, is not receiving and done holds for them.
   */
  private suspend fun ComposeChatTimelineController.awaitMessages(done: (List<ComposeMessage>) -> Boolean): List<ComposeMessage> =
    withTimeout(30_000) {
      while (true) {
        val content = timelineState.value as? TimelineState.Content
        if (content != null && !content.isBusyReceiving && done(content.messages)) return@withTimeout content.messages
        delay(20)
      }
      // Never reached; it only gives the block a List result type.
      @Suppress("UNREACHABLE_CODE") emptyList()
    }

  /**
   * Raw markdown of the first UnifiedMarkdown chunk of the last bot response, or null while there
   * is none.
   */
  private fun List<ComposeMessage>.answer(): String? =
    filterIsInstance<ComposeMessage.BotResponse>().lastOrNull()?.chunks?.filterIsInstance<ComposeChunk.UnifiedMarkdown>()?.firstOrNull()?.rawMarkdown

  @Test
  fun `a chat exported as JSON is imported as a chat of its own, shown with its messages`() {
    TestIde.application()
    ModelServer().start().use { server ->
      val previousUrl = System.getProperty(AiCodeEndpoint.URL_PROPERTY)
      // The previous value is kept so the finally block can restore it, or clear the property if
      // it was unset.
      System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
      try {
        TestIde.restart()
        Authenticator.current().logIn()
        TestIde.withProject { project ->
          val controller = project.service<ComposeChatTimelineController>()
          runBlocking {
            // The tool window's screen turns to the timeline of the signed-in provider, which then answers.
            val screen = ComposeChatToolWindowController.getInstance(project).screenMachine!!.currentScreen
            withTimeout(30_000) { screen.first { it is NavDestination.Timeline } }
            withTimeout(30_000) { while (controller.modelProvider == null) delay(20) }
            controller.submitQuery("What is a coroutine?").join()
            // Two messages: the question and its answer.
            val answer = controller.awaitMessages { it.size == 2 && it.answer() != null }.answer()
            val file = Files.createTempDirectory("chat-export").resolve("coroutines.json")
            controller.submitQuery("/export $file").join()
            // The /export command and its reply bring the count from 2 to 4.
            controller.awaitMessages { it.size == 4 }
            assertTrue(Files.readString(file).startsWith("{\"formatVersion\":1,\"data\":["), Files.readString(file))
            val exported = controller.activeSessionInfo.value!!.sessionInfo.id

            controller.submitQuery("/import $file").join()
            // The import switches to a session whose id differs from the exported one.
            val imported = withTimeout(30_000) { controller.activeSessionInfo.first { it != null && it.sessionInfo.id != exported } }!!
            // The title is the file name without its .json extension: coroutines.json gives
            // coroutines.
            assertEquals("coroutines", imported.sessionInfo.title)
            val shown = controller.awaitMessages { it.size == 2 && it.answer() != null }
            assertEquals("What is a coroutine?", ((shown.first() as ComposeMessage.UserQuestion).chunks.single() as ComposeChunk.Text).text)
            assertEquals(answer, shown.answer())

            // In the imported chat of 2 messages, this command and its error reply make 4.
            controller.submitQuery("/import ${file.resolveSibling("missing.json")}").join()
            val error = controller.awaitMessages { it.size == 4 }.last()
            assertTrue(error.chunks.any { "File not found" in it.toString() }, "$error")
          }
        }
      } finally {
        Authenticator.current().logOut()
        // Logs out and restores the URL property whether or not the test passed.
        previousUrl?.let { System.setProperty(AiCodeEndpoint.URL_PROPERTY, it) } ?: System.clearProperty(AiCodeEndpoint.URL_PROPERTY)
      }
    }
  }
}
