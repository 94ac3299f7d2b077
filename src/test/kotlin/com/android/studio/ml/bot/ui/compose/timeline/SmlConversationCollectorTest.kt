/*
 * Feeds a SmlConversationCollector a scripted list of conversation events and checks the messages
 * it emits on newMessagesFlow. It should emit a user question, then one bot response whose text
 * and code chunks are merged into a single markdown chunk with a fenced code block, then a bot
 * response that holds the error. A separate coroutine collects the messages into a list while the
 * test thread sends the events, so the test polls until the expected shape appears before it
 * asserts. At the end the collecting job is cancelled and the collector is disposed.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.tools.idea.studiobot.MimeType
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

class SmlConversationCollectorTest {
  @Test
  fun `a streamed answer becomes one response of markdown with closed code blocks and their buttons`() {
    TestIde.withProject { project ->
      runBlocking {
        // Link stripping is turned off and the avatar is a 1x1 bitmap, so only the chunk merging
        // shapes the markdown that is asserted below.
        val collector = SmlConversationCollector(userAvatarProvider = { ImageBitmap(1, 1) }, shouldStripLinks = { false })
        // A copy-on-write list, because the collecting coroutine appends on a Default-dispatcher
        // thread while the runBlocking thread reads and indexes it.
        val messages = CopyOnWriteArrayList<ComposeMessage>()
        // This job runs in its own scope, not under runBlocking, so runBlocking does not wait for
        // it and it has to be cancelled explicitly at the end.
        val collecting = CoroutineScope(Dispatchers.Default).launch { collector.newMessagesFlow.collect { messages += it } }
        val projectProvider = ProjectProvider { project }
        val metadata = SmlMetadata(modelId = "m", modelDisplayName = "Model")
        val events =
          listOf(
            SmlConversation.Request("How do I print?", "c1"),
            SmlConversation.TextChunk("Use **print**:\n", "c1", metadata),
            SmlConversation.CodeChunk("print('hi')\n", "c1", metadata, MimeType.PYTHON),
            SmlConversation.TextChunk("That's all.", "c1", metadata),
            SmlConversation.EndOfMessage("c1", metadata),
            // An error outside of a response gets a message of its own.
            SmlConversation.ErrorChunk("c2", ModelError.ServerSideRateLimit("Quota exceeded"), SmlMetadata.NONE),
          )
        // The request, chunks and end of message share conversation id "c1". The error uses "c2",
        // so it is not part of that response.
        events.forEach { collector.onConversationEvent(it, projectProvider, "session") }
        collector.waitForJobs()

        // Polls every 20 ms for up to 30 s; withTimeout throws if the shape never appears, which
        // fails the test. The loop waits for the code chunk's actions as well as the chunk,
        // because the assertions below need them.
        withTimeout(30_000) {
          while (true) {
            val response = messages.filterIsInstance<ComposeMessage.BotResponse>().firstOrNull()
            val code = response?.chunks?.filterIsInstance<ComposeChunk.UnifiedMarkdown>()?.firstOrNull()
              ?.chunks?.filterIsInstance<ComposeChunk.Code>()?.firstOrNull()
            // Three messages: the question, the streamed response and the error's message.
            if (messages.size >= 3 && code != null && code.actions.isNotEmpty()) break
            delay(20)
          }
        }
        val question = messages[0] as ComposeMessage.UserQuestion
        assertEquals("How do I print?", (question.chunks.single() as ComposeChunk.Text).text)

        val response = messages[1] as ComposeMessage.BotResponse
        val unified = response.chunks.filterIsInstance<ComposeChunk.UnifiedMarkdown>().single()
        // Worked example: "Use **print**:\n" is followed by a blank line, a fence tagged python
        // from MimeType.PYTHON, the code "print('hi')\n" and a closing fence with its newline, and
        // then "That's all." is appended directly.
        assertEquals("Use **print**:\n\n```python\nprint('hi')\n```\nThat's all.", unified.rawMarkdown)
        val code = unified.chunks.filterIsInstance<ComposeChunk.Code>().single()
        assertTrue(code.actions.any { it is ChunkAction.InsertAtCursor })
        assertEquals("Model", response.modelDisplayName)

        // The error is read from the last BotResponse; the rate-limit message becomes that chunk's
        // rawMarkdown unchanged.
        val error = messages.filterIsInstance<ComposeMessage.BotResponse>().last().chunks.filterIsInstance<ComposeChunk.Error>().single()
        assertEquals("Quota exceeded", error.rawMarkdown)
        collecting.cancel()
        collector.dispose()
      }
    }
  }
}
