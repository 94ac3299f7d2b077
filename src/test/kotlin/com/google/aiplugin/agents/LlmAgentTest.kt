/*
 * Tests the older agent API end to end. ReadTextTool gives the agent the text of a project file.
 * The turn helper builds a one-message prompt, runs LlmAgent and collects every Content the run
 * emits. One test drives a full tool-calling turn against a local model server. The other checks
 * that a prompt with an attached project file is refused or sent depending on the application-wide
 * context-sharing mode.
 */
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StubModel
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.prompts.PromptProvider
import com.intellij.openapi.vfs.LocalFileSystem
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.modelserver.ModelServer
import testsupport.TestIde
import testsupport.TestModels

/** A tool of the old agent API, for the agent to call: reads a file of the project. */
@ToolDescription(summary = "Reads a text file of the project.")
class ReadTextTool : Tool<ReadTextTool.Args> {
  /**
   * The model's JSON argument fills the single path property; the turn test sends {"path":
   * "notes.txt"}.
   */
  class Args(@ToolArgument("Path of the file, relative to the project folder") val path: String)

  /**
   * The model must use this exact name in its call lines; the query in turnWithOneToolCall says
   * "call read_text".
   */
  override val name = "read_text"

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    object : ToolHandler {
      override suspend fun handle(): Response {
        // The path is resolved against the project's base path, and the !! throws if the project
        // has none.
        val file = Path.of(context.project.basePath!!).resolve(args.path)
        // A missing file or a directory gives an error Response with ERR_FILE_NOT_FOUND instead of
        // an exception. A regular file's whole text goes back unchanged.
        return if (Files.isRegularFile(file)) Response.success(Files.readString(file))
        else Response.error("No file ${args.path}", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      }
    }
}

/** One agent turn of the old agent API: LlmAgent, the harness loop and ToolCallProcessor. */
class LlmAgentTest {
  /**
   * Each call creates a new InvocationContext with the fixed session id "session-1". runBlocking
   * with toList collects the run's flow, so the function returns only after the whole turn has
   * ended.
   */
  private fun turn(model: Model, project: com.intellij.openapi.project.Project, query: String): List<Content> {
    val context = InvocationContext.create(project, "session-1", model)
    val prompt = PromptBuilderImpl(project).apply { userMessage { text(query, emptyList()) } }.build()
    return runBlocking { LlmAgent(tools = setOf(ReadTextTool())).run(context, prompt).toList() }
  }

  @Test
  fun turnWithOneToolCall() {
    ModelServer().start().use { server ->
      TestIde.withProject(mapOf("notes.txt" to "Buy milk\nCall Ann\n")) { project ->
        val contents = turn(TestModels.openAi(server), project, "What is in my notes?\ncall read_text {\"path\": \"notes.txt\"}")

        // The turn must contain exactly one function call; single throws when there are none or
        // several.
        val call = contents.filterIsInstance<Content.FunctionCall>().single()
        assertEquals("read_text", call.name)
        // The call carries the handler that ReadTextTool.createHandler returned.
        assertTrue(call.toolHandler is ToolHandler)
        val response = contents.filterIsInstance<Content.FunctionCallResponse>().single()
        assertEquals(Content.FunctionCallResponse.Status.OK, response.status)
        // The response text equals the file content exactly, trailing newline included.
        assertEquals("Buy milk\nCall Ann\n", response.text)
        // The model's final answer comes from the tool result the harness sent back.
        val answer = contents.filterIsInstance<Content.TextContent>().joinToString("") { it.text }
        assertTrue(answer.contains("Buy milk"), answer)
      }
    }
  }

  @Test
  fun projectFilesGoToTheModelOnlyWithConsent() {
    // No model server is started; StubModel is enough because the test only checks whether the run
    // throws.
    TestIde.withProject(mapOf("Main.kt" to "fun main() {}\n")) { project ->
      val file = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/Main.kt")!!
      // Attaching the project file to the user message is what the context-sharing mode governs.
      val withFile = PromptBuilderImpl(project).apply { userMessage { text("fun main() {}", listOf(file)) } }.build()
      // This provider returns the prompt with the file for every run, so the file reaches the
      // agent whatever the query says.
      val agent = LlmAgent(promptProvider = object : PromptProvider {
        override suspend fun prompt(context: InvocationContext): Prompt = withFile
      })
      val query = PromptBuilderImpl(project).apply { userMessage { text("Explain this", emptyList()) } }.build()
      val context = InvocationContext.create(project, "session-2", StubModel())

      val settings = StudioBotAppSettings.getInstance()
      // The mode is application-wide, so the current value is saved and restored in finally;
      // otherwise it would leak into other tests.
      val before = settings.contextSharingMode.value
      try {
        settings.setContextSharingMode(ContextSharingMode.NeverShare)
        // With NeverShare the run must fail with IllegalStateException.
        assertThrows<IllegalStateException> { runBlocking { agent.run(context, query) } }
        settings.setContextSharingMode(ContextSharingMode.AlwaysShare)
        // With AlwaysShare the same run must finish without throwing; its output is not inspected.
        runBlocking { agent.run(context, query) }
      } finally {
        settings.setContextSharingMode(before)
      }
    }
  }
}
