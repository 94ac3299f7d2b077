/*
 * Builds a six-message agent prompt and checks compressIfNecessary twice: below the threshold it
 * must return the same prompt object, and when forced it must fold the older history into a
 * summary that the model writes. The model is an OpenAI-style client pointed at a local
 * ModelServer, so the expected summary is that server's reply to the summarization request. A
 * recorder is passed to both calls and collects each summary, so the test can match it against the
 * text that ends up in the compressed prompt.
 */
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.studiobot.agentsdk.compression.CustomContextCompressionSettings
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde
import testsupport.TestModels

/** Compression of an agent prompt (PromptImpl, ContextCompressionV1) with the model writing the summary. */
class PromptCompressionTest {
  @Test
  fun olderHistoryIsSummarizedByTheModel() {
    // use closes the server even when an assertion throws, which frees its port for the next test.
    ModelServer().start().use { server ->
      val model = TestModels.openAi(server)
      TestIde.withProject { project ->
        val prompt =
          PromptBuilderImpl(project)
            .apply {
              systemMessage { text("You are a coding agent.", emptyList()) }
              userMessage { text("Add a login screen", emptyList()) }
              // This call and the response below are paired by the tool name "read_file". Together
              // with the first user message and the model's reply they form the older history that
              // forced compression folds into the summary.
              functionCallMessage("read_file", mapOf("path" to "MainActivity.kt"))
              functionResponseMessage("read_file") { text("class MainActivity", emptyList()) }
              modelMessage { text("I added LoginActivity.", emptyList()) }
              userMessage { text("Now add a logout button", emptyList()) }
            }
            .build()
        val recorded = mutableListOf<String>()
        // Only the summary argument is kept; the other two arguments are ignored.
        val recorder = ContextCompressionRecorder { summary, _, _ -> recorded += summary }

        // Under the threshold nothing changes.
        assertSame(prompt, runBlocking { prompt.compressIfNecessary(project, model, recorder) })
        assertTrue(recorded.isEmpty())

        // /compress forces it: instructions and the open question stay, the rest becomes the summary.
        val settings = CustomContextCompressionSettings(true, 0, 0L, 0, null)
        // The fourth argument, true, forces compression whatever the prompt's size. The !! asserts
        // that a prompt comes back.
        val compressed = runBlocking { prompt.compressIfNecessary(project, model, recorder, true, settings) }!!
        assertEquals("You asked: Summarize this conversation history:", recorded.single())
        val messages = compressed.messages
        // Six messages become four: the system message, one user message that carries the summary,
        // a model message, and the last user question. The function call and its response no
        // longer appear.
        assertEquals(listOf("SystemMessage", "UserMessage", "ModelMessage", "UserMessage"), messages.map { it::class.simpleName })
        // The check uses endsWith because the summary message's text may have a prefix before the
        // recorded summary.
        assertTrue((messages[1].chunks.single() as Prompt.TextChunk).text.endsWith(recorded.single()))
        assertEquals("Now add a logout button", (messages.last().chunks.single() as Prompt.TextChunk).text)
      }
    }
  }
}
