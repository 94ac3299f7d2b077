/*
 * Runs a two-conversation model review of a set of file changes and feeds the results into a
 * review builder. The analysis conversation gets the chunked diff and read or lookup tools, and
 * its reply text is passed into a second conversation that only has the review tool set. There the
 * model is primed with the analysis and the diff, then asked in turn for a summary, a theme list
 * and each theme's content. Before each request, dataReceiver is switched to the builder part that
 * step waits on, and the builder's state decides whether a reminder is sent.
 */
package com.google.tools.aiplugin.editor.changereview.harness

import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.DetachedConversation
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.agent.AnalysisPrompt
import com.google.tools.aiplugin.editor.changereview.agent.GenerationPrompt
import com.google.tools.aiplugin.editor.changereview.agent.tools.CodeReviewBuilder
import com.google.tools.aiplugin.editor.changereview.agent.tools.StructuredReviewToolReceiver
import com.google.tools.aiplugin.editor.changereview.agent.tools.ThemeBuilder
import com.google.tools.aiplugin.editor.changereview.model.StructuredDiffCoverage
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope

/**
 * Reviews the [diff] of the given [changes] in two conversations with the model: an initial analysis,
 * followed by a generation step that collects the summary and the themes through [dataReceiver].
 * All received data are used to populate the given [codeReviewBuilder].
 * If any data did not arrive after [MAX_RETRIES] reminders, the step gives up and continues with what it has.
 */
internal class StructuredGeneration(
  private val project: Project,
  changes: List<FileChange>,
  private val targetFileContents: Map<Path, String>,
  private val model: ModelApi,
  private val coroutineScope: CoroutineScope,
  private val codeReviewBuilder: CodeReviewBuilder,
  conversationLocation: Path,
  private val detached: Boolean = true,
) {
  private val MAX_RETRIES = 5
  private val CHARS_PER_TOKEN = 4

  /**
   * Built once from the changes; diff is the chunk listing from it, and the same text goes into
   * both the analysis prompt and the generation priming turn.
   */
  internal val diffCoverage = StructuredDiffCoverage(changes)
  internal val diff = diffCoverage.listChunks()

  /**
   * Overwritten each time processConversation opens a conversation, so after a full run it holds
   * the generation conversation's id; volatile so readers on other threads see the latest write.
   */
  @Volatile
  internal var id: String? = null
  /**
   * Reassigned before each prompt in the generation step so that it names the receiver that step
   * checks afterwards: summary, theme list, then one theme at a time.
   */
  internal var dataReceiver: StructuredReviewToolReceiver? = null

  // Detached conversations are saved inside a directory next to `conversationLocation`,
  // named (conversationLocation_basename).conversations.
  internal val conversationLocation =
    conversationLocation.parent?.resolve("${conversationLocation.name}.conversations")
      ?: Paths.get("${conversationLocation.name}.conversations")

  /**
   * The steps must run in this order because the generation step needs the analysis text; an
   * exception from the first step means no generation conversation is opened.
   */
  suspend fun generateReviewReport() {
    val analysis = AnalysisStep().performInitialAnalysis()
    GenerationStep().generateReviewReport(analysis)
  }

  /**
   * Opens a conversation for the given agent, configures it with the model and default run
   * settings, records its id and returns whatever toProcess returns.
   */
  private suspend fun <T> processConversation(
    conversationName: String,
    agentConfiguration: AgentConfiguration,
    toProcess: suspend (Conversation) -> T
  ): T {
    val conversationManager = ConversationManager.getInstance(project)
    // Detached conversations are saved and closed here; attached ones are neither saved nor closed
    // by this method.
    if (detached) {
      val detachedConversation: DetachedConversation =
        conversationManager.createDetachedConversation(agentConfiguration, coroutineScope)
      var exception: Throwable? = null
      try {
        detachedConversation.configureWith(model, RunConfig(), GenerationConfig.defaultForAgent())
        id = detachedConversation.id
        val result = toProcess(detachedConversation)
        // Saved under the conversations directory with the step name, for example "analysis" or
        // "generation"; if toProcess throws, nothing is saved.
        detachedConversation.save(conversationLocation.resolve(conversationName))
        return result
      } catch (e: Throwable) {
        exception = e
        throw e
      } finally {
        // On success a failing close propagates as the error, even though the result was already
        // computed.
        if (exception == null) {
          detachedConversation.close()
        } else {
          // Keep the original failure; a failing close is only recorded as suppressed.
          try {
            detachedConversation.close()
          } catch (closeException: Throwable) {
            exception.addSuppressed(closeException)
          }
        }
      }
    } else {
      val conversation = conversationManager.createConversation(agentConfiguration)
      conversation.configureWith(model, RunConfig(), GenerationConfig.defaultForAgent())
      id = conversation.id
      return toProcess(conversation)
    }
  }

  /**
   * Only this step has file-reading and declaration or usage lookup tools, so all code exploration
   * happens before the generation conversation starts.
   */
  inner class AnalysisStep {
    suspend fun performInitialAnalysis(): String {
      codeReviewBuilder.setProgress(ReviewGenerationProgress.INITIAL_ANALYSIS())
      val tools = setOf(ToolSetId.READ_FILE, ToolSetId.FIND_DECLARATION, ToolSetId.FIND_USAGE)

      return processConversation(
        "analysis",
        AgentConfigurations.customAgent(AnalysisPrompt.promptProvider, tools, emptyList(), false, false)
      ) { agentConversation ->
        val turn = agentConversation.startTurn(
          "You will review the following code and perform an initial analysis of it.\n" +
              "Use any read file tools if you need wider context to perform your analysis.\n" +
              diff + "\n", null
        ).toList()
        // The whole turn is collected into a list before extractResponse reduces it to the
        // analysis string returned to generateReviewReport.
        extractResponse(turn)
      }
    }
  }

  /**
   * All generation requests share one conversation, so the summary and theme prompts rely on the
   * analysis and diff placed in its history by the priming turns.
   */
  inner class GenerationStep {
    suspend fun generateReviewReport(analysis: String) {
      codeReviewBuilder.setProgress(ReviewGenerationProgress.GENERATING_SUMMARY())
      val tools = setOf(ToolSetId.REVIEW_CHANGES)

      processConversation(
        "generation",
        AgentConfigurations.customAgent(GenerationPrompt.promptProvider, tools, emptyList(), false, false)
      ) { agentConversation ->
        primeFromInitialAnalysis(agentConversation, analysis)
        extractSummary(agentConversation, codeReviewBuilder)
        extractThemes(agentConversation, codeReviewBuilder)
        // snapshot the set of themes so that we don't infinitely loop on the same themes because
        // a theme was added during the processing.
        for (theme in codeReviewBuilder.themes.toList()) {
          extractTheme(agentConversation, theme)
        }
      }

      // Only reached if the whole conversation returned normally; a thrown exception leaves the
      // earlier progress value in place.
      codeReviewBuilder.setProgress(ReviewGenerationProgress.COMPLETE)
    }

    /**
     * Sends the analysis and the diff as two separate turns that tell the model not to call tools,
     * so no review data is produced before a receiver has been chosen for it.
     */
    private suspend fun primeFromInitialAnalysis(agentConversation: Conversation, analysis: String) {
      val submissionPrompt = listOf(
        "You will be provided an analysis of code from another agent similar to you.",
        "The code will be provided in a followup turn.",
        "For this turn:",
        "  * Do NOT respond to this message.",
        "  * IMPORTANT: Do NOT use/call any tools, even if they are available. This is not the correct time to call tools",
        "  * ONLY read the analysis itself for your own context.\n",
        "The analysis is:",
        analysis,
      ).joinToString("\n")
      agentConversation.submitAndRecordStats(submissionPrompt)

      val codePrompt = listOf(
        "For this turn:",
        "  * Do NOT respond to this message.",
        "  * IMPORTANT: Do NOT use/call any tools, even if they are available. This is not the correct time to call tools",
        "  * ONLY read the diff itself for your own context.",
        "  * Do NOT do any analysis of the code - rely solely on the analysis provided in the previous turn.",
        "The code is:",
        diff,
        "\n\nREMEMBER: DO NOT CALL ANY TOOLS IN THIS CONVERSATION TURN. JUST ACKNOWLEDGE YOU HAVE RECEIVED THE CHANGES AND STOP.",
      ).joinToString("\n")
      agentConversation.submitAndRecordStats(codePrompt)
    }

    /**
     * Sends one summary request, then reminders while the builder still has no summary.
     */
    private suspend fun extractSummary(agentConversation: Conversation, codeReviewBuilder: CodeReviewBuilder) {
      val summaryPrompt = """
        Use ONLY the tool `generate_review_text` to provide a concise, short summary of the purpose of the code change.
        Call the tool ONLY ONCE. DO NOT call any other tool. STOP IMMEDIATELY AFTER YOU CALL THE `generate_review_text` TOOL.
      """.trimIndent()
      dataReceiver = codeReviewBuilder.summaryDataReceiver
      agentConversation.submitAndRecordStats(summaryPrompt)
      var i = 0
      // The count is checked before the summary, and i starts at zero, so at most MAX_RETRIES
      // reminders go out, five here; the sixth check sees i equal to five and stops. If no summary
      // arrives, generation continues without one.
      while (i++ < MAX_RETRIES && !codeReviewBuilder.hasSummary()) {
        val reminderPrompt = "You have not generated a summary. Please use `generate_review_text` to provide a summary."
        agentConversation.submitAndRecordStats(reminderPrompt)
      }
    }

    /**
     * Same reminder pattern as the summary: at most MAX_RETRIES reminders while the builder holds
     * no theme at all; a single theme is enough to stop them.
     */
    private suspend fun extractThemes(agentConversation: Conversation, codeReviewBuilder: CodeReviewBuilder) {
      val themesPrompt = """
        Please enumerate all the themes/ideas in this change, in order of descending importance (significant pure code formatting/movement changes should be left until the last).
        Each theme should include a single title sentence describing the one theme, and should be less than 6 words.
        It is preferable to explain the theme's core idea prior to adding diffs.
        Details of the theme's analysis will be prompted in a future turn, so do not include them for now.
        You must use ONLY the tool `structured_theme` to iteratively add the themes one by one.
        Do NOT use any other tool.
        Remember, all chunks MUST be marked by the union of all chunks in all themes, so you should reason about which chunks to include here.
        Do NOT call `generate_review_diff` nor `generate_review_text` here.
      """.trimIndent()
      dataReceiver = codeReviewBuilder.themeDataReceiver
      agentConversation.submitAndRecordStats(themesPrompt)
      var i = 0
      while (i++ < MAX_RETRIES && !codeReviewBuilder.hasThemes()) {
        agentConversation.submitAndRecordStats(
          "You have not generated any themes. Please generate them using `structured_theme`."
        )
      }
    }

    /**
     * Asks for the content of one theme, then sends up to MAX_RETRIES reminders aimed at whichever
     * element type is still missing.
     */
    private suspend fun extractTheme(agentConversation: Conversation, themeBuilder: ThemeBuilder) {
      val themePrompt = """
      Please construct the analysis for the theme with the title "${themeBuilder.title}" and importance "${themeBuilder.importance.name}".
      You must use the tool `generate_review_text`, `generate_review_diff`, and `generate_review_suggestion` to iteratively construct the analysis with text description, code diff chunks, and fix suggestions, respectively.
      Each tool may be called multiple times, and may be interleaved in any order that best expresses your analysis.
      The `generate_review_text` and `generate_review_diff` tools should be called at least once for each theme; each theme should be grounded in at least one code chunk, and there should also be at least one plain language explanation associated with it.
      `generate_review_text` and `generate_review_diff` tools calls are ordered. The ordering of calls to these two tools form the user-facing narrative of explaining the current theme. Therefore, it is imperative that the ordering must be in the order that best explains the theme, and not strict ordering such as by alphanumeric or by ascending line numbers (unless they coincidentally match, of course).
      Use `generate_review_suggestion` specifically when you want to provide AI-generated prompt instructions for fixing/modifying code that has problems/bugs/lint issues.
      Do NOT recite the code. By calling `generate_review_diff`, the data structure includes the indicated chunk in the final output. Do NOT waste tokens by reciting the code again.
      Remember, all chunks MUST be marked by the union of all chunks in all themes, so make sure chunks that belong to this theme is added here, as there is no revisiting of this theme.
    """.trimIndent()
      // Each theme has its own receiver, so tool results after this prompt land on this theme
      // only.
      dataReceiver = themeBuilder.dataReceiver
      agentConversation.submitAndRecordStats(themePrompt)
      var i = 0
      // Unlike the other loops, the condition is evaluated inside the body, so a theme that
      // already has both text and code elements ends with no reminder.
      while (i++ < MAX_RETRIES) {
        // For example, a theme with text but no diffs gets the diff reminder; if a diff then
        // arrives, the next pass reaches the else branch and stops. A theme with nothing gets the
        // combined reminder first.
        val reminderPrompt =
          if (!themeBuilder.hasElements()) {
            "You have not generated any explanation or selected any diffs for the theme. Please use `generate_review_text` and `generate_review_diff` to add text and diff elements."
          } else if (!themeBuilder.hasTextElements()) {
            "You have not generated any explanation for the theme. Please use `generate_review_text` to add text elements."
          } else if (!themeBuilder.hasCodeElements()) {
            "You have not selected any diffs for the theme. Please use `generate_review_diff` to select diff elements."
          } else {
            break
          }

        agentConversation.submitAndRecordStats(reminderPrompt)
      }
    }
  }
}
