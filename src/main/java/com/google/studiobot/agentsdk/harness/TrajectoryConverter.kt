/*
 * Builds the model request from a trajectory's steps. `activeSteps` first cuts the history at the
 * last compression step. `convert` then takes the system prompt and the tool list from what
 * remains and walks the other steps in order. While walking, it keeps a buffer of user text and
 * images and a buffer of tool results, and each kind of step flushes the other buffer first.
 * Consecutive user and context texts therefore merge into one user turn, and consecutive tool
 * results into one result turn. When plan mode is on, the plan text goes into the last user turn.
 */
package com.google.studiobot.agentsdk.harness

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.trajectory.CompressionStep
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepType
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.models.ToolResponse
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage

/** Whether the summary of the last compression step is sent in place of the history it replaces. */
data class CompressionSummaryOptions(val includeSummary: Boolean)

/** The planning mode of the request and the plan to remind the model of. */
data class PlanModeOptions(val planMode: StudioBotFlags.StudioBotPlanMode, val planText: String)

/**
 * By default the compression summary is sent and plan mode is NONE, so no plan text is added.
 */
data class TrajectoryConverterOptions(
  val compressionSummaryOptions: CompressionSummaryOptions = CompressionSummaryOptions(true),
  val planModeOptions: PlanModeOptions = PlanModeOptions(StudioBotFlags.StudioBotPlanMode.NONE, ""),
) {
  companion object {
    /** The options for requests of [trajectory] in [project]. */
    fun create(project: com.intellij.openapi.project.Project, trajectory: Trajectory): TrajectoryConverterOptions = TrajectoryConverterOptions()
  }
}

/** Turns a trajectory into the request the model is sent. */
object TrajectoryConverter {
  /**
   * The model turn placed right after the summary's user turn, so the summary reads as an exchange
   * that has already been answered.
   */
  const val SUMMARY_ACKNOWLEDGEMENT = "Got it. Thanks for the additional context!"

  /** The text of [queryStep] as one user turn: the query, the [contextContent] gathered with it, and the plan to remind of. */
  fun getFormattedUserInputWithContext(queryStep: UserQueryStep, contextContent: List<String>, options: TrajectoryConverterOptions): String {
    // The plan counts only when the mode is not NONE and its text is not blank. In NONE mode, or
    // with a blank text, this is null and adds nothing.
    val plan = options.planModeOptions.takeIf { it.planMode != StudioBotFlags.StudioBotPlanMode.NONE }?.planText?.takeIf { it.isNotBlank() }
    // Parts are separated by blank lines, for example query "Fix it", context ["file A"] and plan
    // "Step 1" give three paragraphs in that order.
    return (listOf(queryStep.text) + contextContent + listOfNotNull(plan)).joinToString("\n\n")
  }

  fun convert(
    trajectory: Trajectory,
    generationConfig: GenerationConfig,
    options: TrajectoryConverterOptions = TrajectoryConverterOptions(),
  ): ModelRequest {
    // Every later lookup works on the cut history, so steps replaced by a compression summary
    // contribute neither text nor tools.
    val steps = activeSteps(trajectory.executionSteps)
    // System steps are joined into one prompt and are handled here only, which is why the loop's
    // `else` branch ignores them.
    val systemPrompt = steps.filterIsInstance<SystemStep>().joinToString("\n\n") { it.text }
    // Only the last function step's tools are offered; with no function step the request has no
    // tools.
    val tools: List<ToolFunction> = steps.filterIsInstance<FunctionStepImpl>().lastOrNull()?.toolFunctions ?: emptyList()

    val messages = mutableListOf<ChatMessage>()
    // At most one of the user buffers and the result buffer is non-empty at a time, because each
    // step that fills one flushes the other.
    val pendingUserText = mutableListOf<String>()
    val pendingImages = mutableListOf<Blob>()
    val pendingResults = mutableListOf<ToolResponse>()

    // Results of tool calls that follow one another become one message, keeping their call order.
    fun flushResults() {
      if (pendingResults.isNotEmpty()) {
        messages += ToolResultChatMessage(pendingResults.toList())
        pendingResults.clear()
      }
    }

    // The user turn is sent even when it has only images and no text.
    fun flushUser() {
      if (pendingUserText.isNotEmpty() || pendingImages.isNotEmpty()) {
        messages += UserChatMessage(pendingUserText.joinToString("\n\n"), pendingImages.toList())
        pendingUserText.clear()
        pendingImages.clear()
      }
    }

    for (step in steps) {
      // Steps marked as not sent to the model are skipped before any buffer is flushed, so they do
      // not split turns.
      if (!step.isSentToModel) continue
      when (step) {
        is CompressionStep -> {
          // With summaries turned off, the compression step adds nothing, but `activeSteps` has
          // still left out the history before its window.
          if (!options.compressionSummaryOptions.includeSummary) continue
          flushResults()
          pendingUserText += "Summary of the conversation so far:\n${step.text}"
          flushUser()
          // The acknowledgement makes the next user or context text open a new user turn instead
          // of merging with the summary.
          messages += ModelChatMessage(SUMMARY_ACKNOWLEDGEMENT)
        }
        is UserQueryStep -> {
          flushResults()
          pendingUserText += step.text
          pendingImages += step.blobs
        }
        is ContextStep -> {
          flushResults()
          pendingUserText += step.text
        }
        is ModelResponseStep -> {
          // A model reply closes whatever turn was pending. Results go out first, but only one
          // buffer can hold anything here.
          flushResults()
          flushUser()
          messages +=
            ModelChatMessage(step.text ?: "", step.getToolCalls(), step.thought, step.thoughtSignature)
        }
        is ToolCallStep -> {
          // Pending user text is sent before the first result, so results never join a user turn.
          flushUser()
          pendingResults += ToolResponse(step.id, step.toolName, step.response.message)
        }
        else -> {}
      }
    }
    // Trailing results get their own message before the plan text is added, so the plan is not
    // mixed into them.
    flushResults()
    if (options.planModeOptions.planMode != StudioBotFlags.StudioBotPlanMode.NONE && options.planModeOptions.planText.isNotBlank()) {
      // The plan joins any trailing user text in the final user turn, or forms that turn alone
      // after a model reply or tool results.
      pendingUserText += options.planModeOptions.planText
    }
    flushUser()
    return ModelRequest(systemPrompt, tools, messages, generationConfig)
  }

  /**
   * The steps still in force: after a compression step, the steps before its window are left out
   * (system and function steps stay) and only the last compression step counts.
   */
  fun activeSteps(steps: List<Step>): List<Step> {
    // Only the last compression step matters; earlier ones are dropped by the filter below.
    val last = steps.indexOfLast { it is CompressionStep }
    if (last == -1) return steps
    // `delta` is how many steps before the compression step stay in the window. For example, with
    // System, Functions, User, Model, Compression(delta 2), User, the start is 4 - 2 = 2. A delta
    // larger than the index gives start 0, which keeps everything.
    val start = (last - (steps[last] as CompressionStep).delta).coerceAtLeast(0)
    val kept =
      steps.filterIndexed { index, s ->
        s.type == StepType.SYSTEM || s.type == StepType.FUNCTIONS || (index >= start && s !is CompressionStep)
      }
    // The summary stands before the window it leaves.
    val summaryAt = kept.indexOfFirst { it.type != StepType.SYSTEM && it.type != StepType.FUNCTIONS }.let { if (it == -1) kept.size else it }
    // Continuing the example, kept is System, Functions, User, Model, User with the summary
    // position at 2. The result is System, Functions, Compression, User, Model, User.
    return kept.subList(0, summaryAt) + steps[last] + kept.subList(summaryAt, kept.size)
  }
}
