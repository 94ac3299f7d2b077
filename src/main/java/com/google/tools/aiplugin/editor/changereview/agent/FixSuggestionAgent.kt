/*
 * Applies a change review's fix suggestions by sending each suggestion's fix prompt, one at a
 * time, to a custom agent conversation. The agent gets a trimmed prompt and only file read, write,
 * search and navigation tools. Each suggestion's fix state in the shared ChangeReviewState moves
 * from QUEUED to IN_PROGRESS, then to COMPLETED or FAILED. If the run is cancelled, the
 * interrupted suggestion and any not yet started go back to SELECTED. Balloon notifications report
 * the outcome, and a metrics event records the counts and the elapsed time.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.MetricsReporter
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.harness.submitAndRecordStats
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.google.tools.aiplugin.editor.changereview.session.SessionMetadata
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewModelSelector
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.wm.ToolWindowManager
import java.util.concurrent.CancellationException
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** Agent responsible for applying the fix suggestions of a change review. */
class FixSuggestionAgent(
  val project: Project,
  val state: ChangeReviewState,
  val metadata: SessionMetadata,
  val suggestions: List<ChangeReviewData.ThemeSnippetSuggestionElement>
) {
  private val persona = """
    You are an expert software engineer focused on fixing bugs and modifying code based on instructions.
    Your goal is to apply the requested changes to the codebase.
  """.trimIndent()

  private val systemInstructions = """
    # Goal
    You will be provided with instructions on what to fix or modify in the code.
    You should use the available tools to read the relevant files and apply the fixes.
    You must only perform what is directly related and/or necessary to the instructions/request. Do not attempt to perform changes that are unrelated and unnecessary.
  """.trimIndent()

  /**
   * Sets the agent's persona and system instructions to the strings above, and drops the domain
   * instructions, skills and project structure sections from the agent prompt.
   */
  private val promptProvider = PromptSectionOperationBuilder.build { ops ->
    ops.replace(PromptSectionType.PERSONA, persona)
    ops.replace(PromptSectionType.SYSTEM_INSTRUCTIONS, systemInstructions)
    ops.remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
    ops.remove(PromptSectionType.SKILLS)
    ops.remove(PromptSectionType.PROJECT_STRUCTURE)
  }

  /**
   * Limits the agent to five file and code-navigation tools, with no static skills and no skills
   * registered as tools.
   */
  private val agentConfiguration =
    AgentConfigurations.customAgent(
      promptSectionOperations = promptProvider,
      toolSetIds = setOf(
        ToolSetId.READ_FILE,
        ToolSetId.WRITE_FILE,
        ToolSetId.GREP,
        ToolSetId.FIND_DECLARATION,
        ToolSetId.FIND_USAGE
      ),
      staticSkillIds = emptyList(),
      shouldRegisterStaticSkillsAsTools = false,
      shouldRegisterAvailableDynamicSkillsAsTools = false
    )

  /**
   * The timer covers the whole pass, and the metric is logged even when no model is set or the run
   * is cancelled.
   */
  suspend fun runAgent() {
    val startTimeMark = TimeSource.Monotonic.markNow()
    val (appliedCount, errorCount) = applyFixSuggestions()
    logSuggestedFixes(startTimeMark, appliedCount, errorCount)
  }

  private suspend fun applyFixSuggestions(): Pair<Int, Int> {
    var suggestionsApplied = 0
    var suggestionsFailed = 0

    // When no model is selected, only a warning is shown and (0, 0) is returned; no fix state is
    // changed, yet runAgent still logs the metric.
    val model = ChangeReviewModelSelector.getInstance().model.value
    if (model == null) {
      ToolWindowManager.getInstance(project).notifyByBalloon(
        "StudioBot",
        MessageType.WARNING,
        ChangeReviewBundle.message("change.review.suggestions.fix.no.model"),
      )
      return Pair(0, 0)
    }

    val conversationManager = ConversationManager.getInstance(project)
    // One conversation is created for each run and reused for every suggestion in list order.
    val conversation = conversationManager.createConversation(agentConfiguration)

    val runConfig = RunConfig()
    val generationConfig = GenerationConfig.defaultForAgent()

    conversation.configureWith(
      modelApi = model,
      runConfig = runConfig,
      generationConfig = generationConfig
    )

    // All suggestions are marked QUEUED before any work starts, so their pending status is visible
    // while earlier ones run.
    suggestions.forEach { state.updateFixState(it.id, FixState.QUEUED) }
    val remainingSuggestions = suggestions.toMutableList()
    // This is reset to null at the end of every finished iteration, so it is still non-null after
    // the loop only when a cancellation broke out mid-suggestion; the code below uses that as its
    // cancel flag.
    var currentProcessingSuggestion: ChangeReviewData.ThemeSnippetSuggestionElement? = null
    while (remainingSuggestions.isNotEmpty()) {
      currentProcessingSuggestion = remainingSuggestions.removeFirst()
      try {
        state.updateFixState(currentProcessingSuggestion.id, FixState.IN_PROGRESS)
        val prompt = currentProcessingSuggestion.fixPrompt
        conversation.submitAndRecordStats(prompt)
        state.updateFixState(currentProcessingSuggestion.id, FixState.COMPLETED)
        suggestionsApplied++
      } catch (e: CancellationException) {
        break
      } catch (e: Exception) {
        Logger.getInstance(FixSuggestionAgent::class.java).error(e)
        state.updateFixState(currentProcessingSuggestion.id, FixState.FAILED)
        suggestionsFailed++
        ToolWindowManager.getInstance(project).notifyByBalloon(
          "StudioBot",
          MessageType.WARNING,
          ChangeReviewBundle.message("change.review.suggestions.fix.error")
        )
      }
      currentProcessingSuggestion = null
    }
    // After a cancellation, the interrupted suggestion and any not yet started return to SELECTED.
    // For example, with four suggestions cancelled during the second, the first stays COMPLETED
    // and the other three become SELECTED.
    currentProcessingSuggestion?.let {
      state.updateFixState(it.id, FixState.SELECTED)
    }
    remainingSuggestions.forEach { remaining ->
      state.updateFixState(remaining.id, FixState.SELECTED)
    }
    // Got cancelled, early return
    if (currentProcessingSuggestion != null) {
      // The cancel message reports how many suggestions were applied, and returning here skips the
      // success balloon.
      val cancelMessage =
        ChangeReviewBundle.message("change.review.suggestions.fix.user.cancelled", suggestionsApplied)
      ToolWindowManager.getInstance(project).notifyByBalloon(
        "StudioBot",
        MessageType.WARNING,
        cancelMessage,
      )
      return Pair(suggestionsApplied, suggestionsFailed)
    }
    // All fix prompts were processed; report how many were applied
    if (suggestionsApplied > 0) {
      ToolWindowManager.getInstance(project).notifyByBalloon(
        "StudioBot",
        MessageType.INFO,
        ChangeReviewBundle.message("change.review.suggestions.fix.applied", suggestionsApplied),
      )
    }
    return Pair(suggestionsApplied, suggestionsFailed)
  }

  private fun logSuggestedFixes(startTimeMark: TimeMark, appliedCount: Int, errorCount: Int) {
    // totalApplied is the size of the whole input list, not the number attempted. For example,
    // five suggestions cancelled after two succeed log totalApplied 5 and appliedSuccessfully 2.
    MetricsReporter.getInstance().logChangeReviewEvent(
      ChangeReviewEvent.SuggestedFixes(
        sessionId = metadata.sessionId,
        totalApplied = suggestions.size,
        appliedSuccessfully = appliedCount,
        appliedWithFailures = errorCount,
        durationApplying = startTimeMark.elapsedNow()
      )
    )
  }
}
