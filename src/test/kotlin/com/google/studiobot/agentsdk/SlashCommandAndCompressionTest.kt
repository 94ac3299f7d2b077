/*
 * Drives conversations built on a custom agent with no prompt sections, tools or static skills,
 * each configured against ModelServer, and types slash commands into them. One test checks that
 * /help and /plan never reach the model and answer only through user log steps. Another holds a
 * real exchange and then runs /tools, /export, /save and /load, checking the written files and the
 * imported copy. The last checks /compress on request and the automatic compression that happens
 * when one query pushes the history past a small token limit.
 */
package com.google.studiobot.agentsdk

import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.trajectory.CompressionStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** Slash commands typed in a conversation, and the compression of its history. */
class SlashCommandAndCompressionTest {
  /**
   * Creates and configures the conversation before returning it; tokenLimit becomes the model's
   * input token limit, which the threshold test lowers to 20 000.
   */
  private fun newConversation(project: com.intellij.openapi.project.Project, baseUrl: String, tokenLimit: Long = 128_000) = runBlocking {
    ConversationManager.getInstance(project).createConversation(AgentConfigurations.customAgent(promptSectionOperations = emptyList(), toolSetIds = emptySet(), staticSkillIds = emptyList(), shouldRegisterStaticSkillsAsTools = false)).also {
      it.configureWith(standInModel(baseUrl, tokenLimit), RunConfig(), GenerationConfig.defaultForAgent())
    }
  }

  @Test
  fun slashCommandsAreHandledLocally() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        val conversation = newConversation(project, server.baseUrl)
        runBlocking {
          // Both commands are handled before any model call, so no model response step may follow.
          conversation.submitUserQuery("/help")
          // /plan with no description, which must be refused with a warning rather than sent on.
          conversation.submitUserQuery("/plan")
        }
        val steps = conversation.conversationTrajectory.steps
        // No ModelResponseStep at all proves neither command went to the model.
        assertTrue(steps.none { it is ModelResponseStep }, "no query went to the model")
        val logs = steps.filterIsInstance<UserLogStep>()
        // The help text is located by its mention of /compress, not by position among the logs.
        val help = logs.first { it.text.contains("`/compress`") }
        // Aliases are listed together, so /? shows beside /help.
        assertTrue(help.text.contains("`/help`, `/?`"), help.text)
        // Commands meant for internal use, such as /debug, must not be listed in the help.
        assertTrue(!help.text.contains("`/debug`"), "internal commands stay hidden")
        // /plan ran last, so its warning is the last log step.
        val plan = logs.last()
        assertEquals(Severity.WARNING, plan.severity)
        assertEquals("Describe what to plan after /plan.", plan.text)
      }
    }
  }

  @Test
  fun providerCommandsExportSaveAndLoad() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        val conversation = newConversation(project, server.baseUrl)
        val out = Files.createTempDirectory("slash-out")
        runBlocking {
          // A real exchange first, so there is history to export and save, and a first query to
          // title the imported thread.
          conversation.submitUserQuery("How is the app built?")
          conversation.submitUserQuery("/tools")
          conversation.submitUserQuery("/export ${out.resolve("chat.md")}")
          conversation.submitUserQuery("/save ${out.resolve("chat.json")}")
          conversation.submitUserQuery("/load ${out.resolve("chat.json")}")
        }
        val answers = conversation.conversationTrajectory.steps.filterIsInstance<UserLogStep>().map { it.text }
        // /tools answers with a log beginning Available tools.
        assertTrue(answers.any { it.startsWith("Available tools") }, answers.toString())
        // The Markdown export writes each user turn as a bold User: prefix followed by the query
        // text.
        assertTrue(Files.readString(out.resolve("chat.md")).contains("**User:** How is the app built?"))
        // The import names the thread after its first user query.
        assertTrue(answers.last().startsWith("Imported thread 'How is the app built?'"), answers.last())
        // /load adds a new conversation with its own id; the test takes it as the first entry of
        // the loaded list.
        val loaded = (ConversationManager.getInstance(project).conversationsState.value as ConversationsState.Loaded).conversations.first()
        assertTrue(loaded.id != conversation.id)
        // A loaded conversation holds its saved steps only after hydrate(), which is why the model
        // response is checked afterwards.
        runBlocking { loaded.hydrate() }
        assertTrue(loaded.conversationTrajectory.steps.any { it is ModelResponseStep })
      }
    }
  }

  @Test
  fun historyIsCompressedOnRequestAndPastTheThreshold() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        val conversation = newConversation(project, server.baseUrl)
        runBlocking {
          conversation.submitUserQuery("What does the build do?")
          conversation.submitUserQuery("And the tests?")
          // /compress with an instruction: exactly one CompressionStep must result, and the last
          // log confirms the compression.
          conversation.submitUserQuery("/compress keep the questions")
        }
        val steps = conversation.conversationTrajectory.steps
        val compression = steps.filterIsInstance<CompressionStep>().single()
        assertTrue(compression.text.isNotBlank())
        assertTrue(steps.filterIsInstance<UserLogStep>().last().text.startsWith("Compressed the conversation"))

        // A history past 80% of a small context window is compressed before the model is asked.
        val small = newConversation(project, server.baseUrl, tokenLimit = 20_000)
        // By the comment above, 80% of a 20 000 token limit is 16 000 tokens; 70 000 x characters
        // must count as more than that for compression to happen before the model is asked.
        runBlocking { small.submitUserQuery("Summarize this log\n" + "x".repeat(70_000)) }
        val smallSteps = small.conversationTrajectory.steps
        // On failure, only the first 500 characters of the step list are printed.
        assertTrue(smallSteps.any { it is CompressionStep }, smallSteps.toString().take(500))
        // Compression happens before the call, so the turn still ends with the model's answer.
        assertTrue(smallSteps.last() is ModelResponseStep)
      }
    }
  }
}
