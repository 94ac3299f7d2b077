/*
 * Runs agent SDK conversations against a LanguageServer started on a temporary workspace,
 * connecting AntigravitySDKClient with the server's port and CSRF token. withConversation owns the
 * order of setup: start the server, connect the client, open one agent's conversation, run the
 * test block, then disconnect before client and server are closed. Steps are read either as a
 * finite list, which ends when the run goes idle, or as a live flow. An optional handler answers
 * steps that wait for the user. notes.txt sits beside the workspace rather than inside it, so
 * viewing it asks for a file permission.
 */
package com.android.studio.ml.geminicoder.sdk

import com.exafunction.codeium.Model
import com.exafunction.codeium.cortex.CascadeUserInteraction
import com.exafunction.codeium.cortex.CortexStepStatus
import com.exafunction.codeium.cortex.RequestedInteraction
import com.google.geminicoder.Step
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.modelserver.LanguageServer

/** Conversations of the agent SDK with the language server: steps until idle, waiting steps, schema answers. */
class ConversationTest {
  /**
   * query decodes the JSON arguments of a FINISH call into this type.
   */
  @Serializable data class Summary(val title: String, val lines: Int)

  private val dir: Path = Files.createTempDirectory("language-server-test")
  private val workspace: Path = Files.createDirectories(dir.resolve("workspace"))
  /**
   * A two-line file outside the workspace, so view_file needs a permission for it.
   */
  private val outside: Path = Files.writeString(dir.resolve("notes.txt"), "Notes outside the workspace\nsecond line")

  /**
   * A null handler leaves waiting steps unanswered; block runs after connect and before
   * disconnect.
   */
  private fun withConversation(handleInteraction: ((RequestedInteraction, Step) -> CascadeUserInteraction?)?, block: (Conversation) -> Unit) =
    LanguageServer(workspace).start().use { server ->
      AntigravitySDKClient(EnvironmentConfig(LanguageServerConnectionConfig("localhost:${server.port}", apiKey = server.csrfToken))).use { client ->
        client.connect()
        val conversation = client.agent(AgentConfig(Model.MODEL_PLACEHOLDER_M18)).conversation(handleInteraction)
        block(conversation)
        conversation.disconnect()
      }
    }

  /**
   * The simplified-steps flow completes when the run goes idle; withTimeout caps at 30 s a run
   * that never does.
   */
  private fun steps(conversation: Conversation) = runBlocking { withTimeout(30.seconds) { conversation.receiveSimplifiedSteps().toList() } }

  @Test
  fun `a prompt's steps come until the run is idle, a file permission is asked and granted, and a query reads its FINISH output`() {
    val asked = mutableListOf<String>()
    // Records each path asked for and allows it.
    withConversation({ request, _ ->
      asked += request.filePermission.absolutePath
      CascadeUserInteraction.newBuilder().setFilePermission(CascadeUserInteraction.FilePermission(allow = true)).build()
    }) { conversation ->
      conversation.send("""call view_file {"absolutePath": "$outside"}""")
      val first = steps(conversation)
      assertEquals(listOf(outside.toString()), asked)
      // Step 1 appears twice, WAITING for the permission and then DONE after the handler answers;
      // the planner's reply is the file's first line.
      assertEquals(listOf("0 USER_INPUT DONE", "1 VIEW_FILE WAITING", "1 VIEW_FILE DONE", "2 PLANNER_RESPONSE DONE"), first.map { "${it.index} ${it.type} ${it.status}" })
      assertEquals("Notes outside the workspace", first.last().text)

      conversation.send("And now?")
      val second = steps(conversation)
      // Indices continue across prompts, so the second prompt's user input and reply are steps 3
      // and 4.
      assertEquals(listOf(3, 4), second.map { it.index })
      assertEquals("You asked: And now?", second.last().text)
      assertEquals(Summary("Notes", 2), conversation.query<Summary>("""call finish {"title": "Notes", "lines": 2}"""))
      conversation.stop()
    }
  }

  @Test
  fun `a waiting step without an answer stays waiting until the run is stopped`() {
    var calls = 0
    // Returning null leaves the step waiting; calls counts how often the handler is asked.
    withConversation({ _, _ -> calls++; null }) { conversation ->
      conversation.send("""call view_file {"absolutePath": "$outside"}""")
      runBlocking {
        // Collecting receiveSteps in a child coroutine shows the flow stays open while a step
        // waits.
        val receiving = launch { conversation.receiveSteps().collect {} }
        // Polls every 20 ms until the handler has been asked at least once.
        withTimeout(30.seconds) { while (calls == 0) delay(20) }
        assertEquals(CortexStepStatus.CORTEX_STEP_STATUS_WAITING, conversation.trajectory().stepsList[1].status)
        assertTrue(receiving.isActive)
        conversation.stop()
        // stop ends the run, which lets the collecting flow complete; the join is bounded to 30 s.
        withTimeout(30.seconds) { receiving.join() }
      }
      // The handler is asked exactly once even though the step kept waiting.
      assertEquals(1, calls)
      // Stopping the run cancels the waiting step.
      assertEquals(CortexStepStatus.CORTEX_STEP_STATUS_CANCELED, conversation.trajectory().stepsList[1].status)
    }
  }

  @Test
  fun `a query reads the FINISH step its own prompt added`() {
    withConversation(null) { conversation ->
      assertEquals(Summary("first", 1), conversation.query<Summary>("""call finish {"title": "first", "lines": 1}"""))
      // The second query returns "second", not the first query's FINISH output, so each query
      // reads the step added by its own prompt.
      assertEquals(Summary("second", 2), conversation.query<Summary>("""call finish {"title": "second", "lines": 2}"""))
      // A prompt that adds no FINISH step makes query throw.
      assertThrows<RuntimeException> { conversation.query<Summary>("no finish this time") }
    }
  }
}
