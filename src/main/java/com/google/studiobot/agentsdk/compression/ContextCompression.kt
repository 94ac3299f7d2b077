/*
 * Decides when an agent trajectory has grown too large for the model's input window, and builds a
 * CompressionResult that carries either a model-written summary or a plain truncation marker.
 * getCompressionSummary measures tokens with calculateTotalTokens and checks the thresholds. It
 * then tries compressTrajectory, and falls back to maybeTruncateTrajectory when no split is found,
 * when the result still exceeds the limit, or when summarization throws. Both paths choose a cut
 * with findSplitPoint, which only cuts right after a model response and its tool calls, and they
 * record the kept tail as the delta of a new CompressionStepImpl. summarizeRecursive halves large
 * slices until each fits the summarizer's budget, then merges the partial summaries with further
 * model calls; the result is returned, not applied.
 */
package com.google.studiobot.agentsdk.compression

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.harness.CompressionSummaryOptions
import com.google.studiobot.agentsdk.harness.PlanModeOptions
import com.google.studiobot.agentsdk.harness.TrajectoryConverter
import com.google.studiobot.agentsdk.harness.TrajectoryConverterOptions
import com.google.studiobot.agentsdk.trajectory.CompressionStep
import com.google.studiobot.agentsdk.trajectory.CompressionStepImpl
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepType
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.TextBaseStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.getUsage
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException

/**
 * Component responsible for monitoring context usage and compressing trajectory history.
 */
class ContextCompression(
  private val settings: ContextCompressionSettings,
  private val stepIdProvider: () -> String,
) {

  /**
   * Generates a compression summary of the given trajectory if needed.
   * Does NOT apply it.
   */
  suspend fun getCompressionSummary(
    project: Project,
    trajectory: Trajectory,
    model: ModelApi,
    forceCompression: Boolean = false,
    customSettings: ContextCompressionSettings? = null
  ): CompressionResult? {
    // calculateTotalTokens only counts the active part of the history, so summaries applied
    // earlier already reduce currentCount.
    val steps = trajectory.executionSteps
    val currentCount = calculateTotalTokens(steps, model.config)

    val limit = model.config.inputTokenLimit
    val usedSettings = customSettings ?: this.settings

    // forceCompression skips shouldCompress entirely, including its rule that never compresses
    // small context windows.
    if (!forceCompression && !shouldCompress(usedSettings, currentCount, limit)) {
      // Not enough content to compress or threshold not met.
      return null
    }

    return try {
      // compressTrajectory returns a result without a step when it found no usable split or made
      // no progress, and both of those cases are routed to truncation here.
      val result = compressTrajectory(project, trajectory, model, limit, usedSettings)
      // The reason text matters: one starting with "Compressed trajectory" makes
      // maybeTruncateTrajectory truncate even when the count is below 70% of the limit.
      if (result.step == null || result.compressedTokens > limit) {
        // We compressed but we are still over the limit.
        // Or we failed to find a "safe" split point.
        // Fallback to truncation.
        maybeTruncateTrajectory(
          trajectory,
          currentCount,
          limit,
          if (result.step == null) "Failed to find safe split point or reduce tokens"
          else "Compressed trajectory (${result.compressedTokens}) still exceeds token limit ($limit)",
          model.config
        )
      } else {
        result
      }
    } catch (e: CancellationException) {
      // Rethrown so that coroutine cancellation is not turned into a truncation by the general
      // Exception handler below.
      throw e
    } catch (e: Exception) {
      // Any other failure, including the RuntimeException thrown for a blank summary, ends in
      // truncation instead of propagating to the caller.
      Logger.getInstance(ContextCompression::class.java).warn("Failed to compress trajectory: ${e.message}", e)
      // Fallback truncation if semantic compression fails or errors
      maybeTruncateTrajectory(trajectory, currentCount, limit, e.message, model.config)
    }
  }

  /**
   * Cuts old history without calling the model. When a cut is found it returns a placeholder
   * summary with a CompressionStepImpl; otherwise it returns unchanged token counts, no step, and
   * the given reason.
   */
  private fun maybeTruncateTrajectory(
    trajectory: Trajectory,
    tokens: Long,
    limit: Long,
    reason: String?,
    modelConfig: ModelConfig
  ): CompressionResult {
    // Only truncate if we are at 70% of the limit or more,
    // or if the compressed trajectory still exceeds the limit
    if (tokens >= limit * 0.7 || reason?.startsWith("Compressed trajectory") == true) {
      Logger.getInstance(ContextCompression::class.java).info(
        "Truncating old history as fallback. Reason: $reason"
      )
      val activeSteps = trajectory.executionSteps

      // Find where we last compressed, if anything
      val lastCompressedIndex = activeSteps.indexOfLast { step -> step is CompressionStep }
      // start is the first step that the previous compression kept, and the new cut is clamped to
      // it so it never reaches into steps that were already hidden.
      val start = if (lastCompressedIndex != -1) {
        val step = activeSteps[lastCompressedIndex] as CompressionStep
        (lastCompressedIndex - step.delta).coerceAtLeast(0)
      } else {
        0
      }

      // Keep at most half of the history, and no more than half of the limit.
      val maxHistoryToKeep = (limit * 0.5).toLong()
      // Example: a limit of 100,000 and 120,000 tokens give max(60,000, 120,000 - 50,000) = 70,000
      // tokens to free. findSplitPoint then cuts after the last response whose cumulative count
      // stays within 70,000.
      val numTokensToFree = maxOf(
        tokens / 2,
        (tokens) - maxHistoryToKeep
      )

      // findSplitPoint returns 0 when no response has a safe boundary, and after the clamp the
      // check below treats that as no split.
      var splitIndex = findSplitPoint(activeSteps, numTokensToFree, modelConfig, 0)
      // Ensure we don't go before start
      splitIndex = splitIndex.coerceAtLeast(start)

      if (splitIndex <= start || splitIndex >= activeSteps.size) {
        // fallbackToSafeSplitPoint can return -1, and that value fails the same range test again
        // below.
        splitIndex = fallbackToSafeSplitPoint(activeSteps, start, activeSteps.size)
      }

      // If still no safe point, drop everything except a trailing user query.
      if (splitIndex <= start || splitIndex >= activeSteps.size) {
        // Keeping a trailing user query leaves the question that still needs an answer. Otherwise
        // splitIndex equals size, every step after start is dropped, and the delta becomes 0.
        splitIndex = if (activeSteps.lastOrNull()?.type == StepType.USER_QUERY) {
          (activeSteps.size - 1).coerceAtLeast(start + 1)
        } else {
          activeSteps.size
        }
      }

      Logger.getInstance(ContextCompression::class.java).info(
        "TRUNCATE: splitIndex=$splitIndex, summaryStartIdx=$start, steps.size=${activeSteps.size}"
      )
      // For a non-empty list every branch above leaves splitIndex between start + 1 and size, so
      // this only fails when activeSteps is empty.
      if (splitIndex > start && splitIndex <= activeSteps.size) {
        val summary = "... [Previous history omitted] ..."
        // If this step is placed at index size, getActiveSteps computes start = size - delta =
        // splitIndex, which keeps the steps from splitIndex on visible.
        val step = CompressionStepImpl(stepIdProvider(), summary, activeSteps.size - splitIndex)
        // The second argument here is the count left after freeing numTokensToFree; the step's
        // delta counts the steps kept after splitIndex.
        return CompressionResult(tokens, tokens - numTokensToFree, summary, limit, null, step)
      }
    }
    // Below 70% of the limit with an ordinary reason, nothing is cut and both counts stay equal.
    return CompressionResult(tokens, tokens, null, limit, reason)
  }

  /**
   * Decides the non-forced case from the two thresholds in settings, each resolved against the
   * model's input limit.
   */
  private fun shouldCompress(
    settings: ContextCompressionSettings,
    currentTokenCount: Long,
    tokenLimit: Long
  ): Boolean {
    // Models with small context windows are never compressed.
    if (tokenLimit <= 16_384) {
      return false
    }

    // Check absolute threshold.
    val threshold = settings.getAbsoluteThresholdCount(tokenLimit)
    // Example: an absolute threshold of 50,000 with 60,000 tokens triggers compression whatever
    // the percentage threshold is. An absolute threshold of 0 or less disables this check.
    if (threshold in 1..<currentTokenCount) {
      return true
    }

    // Check percentage threshold.
    return currentTokenCount > settings.getThresholdByPercentage(tokenLimit)
  }

  /**
   * Summarizes, with the model, the steps between the previous compression's start and a new split
   * point. A result without a step means no split or no gain, and the caller then truncates.
   */
  private suspend fun compressTrajectory(
    project: Project,
    trajectory: Trajectory,
    model: ModelApi,
    tokenLimit: Long,
    settings: ContextCompressionSettings,
  ): CompressionResult {
    val steps = trajectory.executionSteps
    if (steps.isEmpty()) {
      return CompressionResult(0, 0, null, tokenLimit)
    }

    val originalTokens = calculateTotalTokens(steps, model.config)
    val lastCompressedIndex = steps.indexOfLast { step -> step is CompressionStep }
    val start = if (lastCompressedIndex != -1) {
      val step = steps[lastCompressedIndex] as CompressionStep
      (lastCompressedIndex - step.delta).coerceAtLeast(0)
    } else {
      0
    }

    // usageTarget returns a number of tokens to remove, which findSplitPoint uses as a cumulative
    // ceiling counted from the first step.
    val target = usageTarget(steps, model.config, settings.compressionPreserveThreshold / 100.0)
    var splitIndex = findSplitPoint(steps, target, model.config, 0)
    splitIndex = splitIndex.coerceAtLeast(start)

    if (splitIndex >= steps.size) {
      // If the split point would compress everything,
      // keep the last step instead if it's a User Query.
      if (steps.lastOrNull()?.type == StepType.USER_QUERY) {
        // When start is already size - 1 this still yields size, so the query is summarized rather
        // than leaving an empty slice.
        splitIndex = (steps.size - 1).coerceAtLeast(start + 1)
      }
    }

    // Covers findSplitPoint returning 0 and the clamp to start, so an empty slice is never sent to
    // the model.
    if (splitIndex <= start) {
      return CompressionResult(
        originalTokens, originalTokens, null, tokenLimit,
      )
    }

    val tokenEstimator = TokenEstimator(ModelSpecificTokenEstimator.create(model.config.id))

    // Calculate initial tokens for the slice being summarized to start the split point search.
    val slice = steps.subList(start, splitIndex)
    // startTokens tells summarizeRecursive how much of the reported usage comes before the slice,
    // so it can subtract that from cumulative figures.
    val startTokens = calculateTotalTokens(steps.subList(0, start), model.config)

    val summary = summarizeRecursive(
      project,
      model,
      tokenEstimator,
      slice,
      tokenLimit,
      settings,
      startTokens
    )

    // Calculate tokens remaining after split
    val tokensBeforeSplit = calculateTotalTokens(steps.subList(0, splitIndex), model.config)
    // Approximates the tokens of the kept tail as the difference between two totals, which avoids
    // re-estimating those steps.
    val extraHistoryTokens = originalTokens - tokensBeforeSplit

    // The estimate covers the summary plus a fixed acknowledgement text, so the new total is not
    // understated.
    val estimatedTokens = tokenEstimator.estimateTextTokens(
      summary + "Got it. Thanks for the additional context!"
    )
    val newTotal = estimatedTokens + extraHistoryTokens

    // Example: 90,000 original tokens against a 5,000-token summary plus 88,000 kept tokens gives
    // 93,000, which falls within 1..93,000. No step is returned and the caller truncates. An
    // original count of 0 skips this check.
    if (originalTokens in 1..newTotal) {
      // We didn't make progress.
      return CompressionResult(
        originalTokens, newTotal, summary, tokenLimit,
      )
    }

    // The delta is the number of steps kept after the split; getActiveSteps reads it back as
    // lastCompressedIndex - delta.
    val compressionStep = CompressionStepImpl(
      stepIdProvider(),
      summary,
      steps.size - splitIndex
    )

    Logger.getInstance(ContextCompression::class.java).info(
      "Compressed trajectory. " +
        "Original tokens: $originalTokens. " +
        "New estimate: $newTotal. " +
        "Summary: ${summary.take(100)}..."
    )

    return CompressionResult(originalTokens, newTotal, summary, tokenLimit, step = compressionStep)
  }

  /**
   * Returns the tokens to drop as the larger of a proportional cut and the excess over the
   * preserved budget. Example: limit 100,000 and fraction 0.3. A total of 120,000 gives
   * max(84,000, 90,000) = 90,000, and a total of 40,000 gives max(28,000, 10,000) = 28,000.
   */
  private fun usageTarget(
    steps: List<Step>,
    modelConfig: ModelConfig,
    preserveFraction: Double
  ): Long {
    val totalUsage = calculateTotalTokens(steps, modelConfig)
    val limit = modelConfig.inputTokenLimit

    // Guard against negative results for very large history.
    val maxHistoryToKeep = (limit * preserveFraction).toLong()
    val computedAvgTarget = (totalUsage * (1 - preserveFraction)).toLong()
    val targetTokensToDrop = (totalUsage - maxHistoryToKeep).coerceAtLeast(0)

    return maxOf(computedAvgTarget, targetTokensToDrop)
  }

  /**
   * Returns the index just after the last model response whose cumulative token count stays at or
   * below targetTokenCount, moved past that response's tool calls. startTokens is added to the
   * estimates when the list is a slice that begins mid-history.
   */
  private fun findSplitPoint(
    steps: List<Step>,
    targetTokenCount: Long,
    modelConfig: ModelConfig,
    startTokens: Long = 0,
  ): Int {
    val tokenEstimator = TokenEstimator(ModelSpecificTokenEstimator.create(modelConfig.id))
    val stepCosts = LongArray(steps.size) { tokenEstimator.estimateMessageTokens(steps[it], true) }

    // estimatedPrefixSums[i] estimates the context size up to and including step i, as the model
    // would see it at that point.
    val estimatedPrefixSums = LongArray(steps.size)
    for (i in steps.indices) {
      val step = steps[i]
      // At a compression step the running sum restarts. It counts SYSTEM and FUNCTIONS steps
      // anywhere before it, the steps from i - delta on, and this compression step, but no earlier
      // compression steps, which mirrors getActiveSteps.
      if (step is CompressionStep) {
        var sum = 0L
        val s = (i - step.delta).coerceAtLeast(0)
        for (j in 0..i) {
          if (steps[j].type == StepType.SYSTEM || steps[j].type == StepType.FUNCTIONS || j >= s) {
            if (steps[j] !is CompressionStep || j == i) {
              sum += stepCosts[j]
            }
          }
        }
        estimatedPrefixSums[i] = sum
      } else {
        estimatedPrefixSums[i] = (if (i > 0) estimatedPrefixSums[i - 1] else 0L) + stepCosts[i]
      }
    }
    var lastValidStartIndex = 0

    for (i in steps.indices) {
      val step = steps[i]
      if (step !is ModelResponseStep) continue

      // A reported total is used when positive but never below the estimate, so a low report
      // cannot push the split further along.
      val actualCumulative = step.usage?.totalTokens ?: 0L
      val estimatedCumulative = estimatedPrefixSums[i] + startTokens
      val cumulativeTokens = if (actualCumulative > 0) {
        maxOf(actualCumulative, estimatedCumulative)
      } else {
        estimatedCumulative
      }

      // The scan stops at the first response over the target, even if a later prefix sum is lower
      // again, for example after a compression step.
      if (cumulativeTokens > targetTokenCount) break

      val validStart = findSafeBoundaryAfter(steps, i)
      if (validStart != -1) {
        lastValidStartIndex = validStart
      }
    }

    // If we didn't find anything, try searching from beginning in case there are responses at start
    if (lastValidStartIndex == 0) {
      for (i in steps.indices) {
        if (steps[i] is ModelResponseStep) {
          val validStart = findSafeBoundaryAfter(steps, i)
          if (validStart != -1) return validStart
        }
      }
    }

    // 0 means that no model response in the list has a safe boundary after it.
    return lastValidStartIndex
  }

  /**
   * Returns the index where a kept part may begin after the response at responseIdx, or size when
   * the turn runs to the end, or -1 when the next step cannot start a part.
   */
  private fun findSafeBoundaryAfter(steps: List<Step>, responseIdx: Int): Int {
    val responseStep = steps[responseIdx] as ModelResponseStep
    var i = responseIdx + 1

    // Include any tool calls that are part of this turn
    if (responseStep.getToolCalls().isNotEmpty()) {
      // Tool calls are only skipped when the response requested some. Otherwise a following
      // TOOL_CALL step makes the result -1.
      while (i < steps.size && steps[i].type == StepType.TOOL_CALL) {
        i++
      }
    }

    // Skip any compression steps
    while (i < steps.size && steps[i].type == StepType.COMPRESSION) {
      i++
    }

    // Check if we found a valid boundary step
    if (i < steps.size) {
      val type = steps[i].type
      // SYSTEM, FUNCTIONS, TOOL_CALL and any other step type after the turn are rejected as a
      // boundary.
      if (type == StepType.USER_QUERY ||
        type == StepType.MODEL_RESPONSE ||
        type == StepType.CONTEXT ||
        type == StepType.COMPRESSION
      ) {
        return i
      }
    }

    // Valid if we've reached the end of the steps
    if (i == steps.size) {
      return i
    }
    return -1
  }

  /**
   * Picks the midpoint of start..end, preferring to step back over TOOL_CALL steps. Example: start
   * 0, end 10, with tool calls at 5 and 4, gives 3. If backing off reaches start it walks forward
   * instead, and returns -1 when both directions fail.
   */
  private fun fallbackToSafeSplitPoint(
    steps: List<Step>,
    start: Int,
    end: Int
  ): Int {
    var candidate = start + (end - start) / 2
    // Move backwards to avoid cutting tool calls
    while (candidate > start &&
      steps[candidate].type == StepType.TOOL_CALL
    ) {
      candidate--
    }
    if (candidate > start) {
      return candidate
    }

    // Move forward to avoid cutting tool calls
    candidate = start + (end - start) / 2
    while (candidate < end &&
      steps[candidate].type == StepType.TOOL_CALL
    ) {
      candidate++
    }
    if (candidate < end) {
      return candidate
    }

    // No safe split point found
    return -1
  }

  /**
   * Produces one summary for steps. It summarizes directly when the slice's reported cost fits the
   * budget; otherwise it splits the slice by tokens, summarizes each half recursively, and asks
   * the model to merge the two results.
   */
  private suspend fun summarizeRecursive(
    project: Project,
    model: ModelApi,
    estimator: TokenEstimator,
    steps: List<Step>,
    tokenLimit: Long,
    settings: ContextCompressionSettings,
    startTokens: Long
  ): String {
    val systemPrompt = getCompressionPrompt(settings)
    val snapshotPrompt = "First, reason in your scratchpad. Then, generate the <state_snapshot>."
    // With custom instructions the snapshot request is left out, because the custom prompt does
    // not define the state_snapshot structure.
    val injectSnapshotPrompt = settings.customInstructions == null

    // Example: a limit of 100,000 gives 85,000, from which the two prompt estimates and the
    // 1000-token buffer are subtracted.
    val promptsEstimationOverheadTokens =
      estimator.estimateTextTokens(systemPrompt) +
        (if (injectSnapshotPrompt) estimator.estimateTextTokens(snapshotPrompt) else 0L) +
        1000L // Safety buffer

    // Remaining available budget for our internal compression sequence input + output
    // We target roughly 85% of the input token limit for the internal compression request.
    val availableBudget = (tokenLimit * 0.85).toLong() - promptsEstimationOverheadTokens

    val lastResponse = steps.findLast { it is ModelResponseStep } as? ModelResponseStep
    // The cost comes from the usage on the slice's last model response, then getUsage over the
    // slice, then 0. These totals are treated as cumulative, hence the subtraction of startTokens.
    // With no usage at all the cost is 0, and the slice is summarized directly whatever its size.
    val sliceActualTokens = lastResponse?.usage?.totalTokens ?: getUsage(steps)?.totalTokens ?: 0L
    val sliceCost = (sliceActualTokens - startTokens).coerceAtLeast(0L)

    // This request summarizes one slice of history at a time. If that slice alone is bigger than
    // what the compression model can safely handle, we recursively split it and summarize the
    // pieces separately before merging them into a single summary.
    if (sliceCost > availableBudget && steps.size > 1) {
      // RECURSIVE SPLIT
      // To perform a fair 50/50 split based on content weight rather than just index count, we find the middle split point.
      val targetMidTokens = startTokens + sliceCost / 2
      // The halves are split by tokens, not by index: the cut falls after the last response whose
      // cumulative count stays within startTokens + sliceCost / 2.
      var mid = findSplitPoint(steps, targetMidTokens, model.config, startTokens)
      if (mid <= 0 || mid >= steps.size) {
        mid = fallbackToSafeSplitPoint(steps, 0, steps.size)
      }

      // Both halves must be non-empty, or the recursion would not shrink the input.
      if (mid <= 0 || mid >= steps.size) {
        // If we can't split safely, we just drop this part to avoid breaking things.
        return "... [Previous history omitted] ..."
      }

      val s1 = summarizeRecursive(
        project,
        model,
        estimator,
        steps.subList(0, mid),
        tokenLimit,
        settings,
        startTokens
      )

      val s1LastResponse =
        steps.subList(0, mid).findLast { it is ModelResponseStep } as? ModelResponseStep
      // The second half is costed from the first half's last reported total, or from startTokens
      // when the first half has no response with usage.
      val s1Tokens = s1LastResponse?.usage?.totalTokens ?: startTokens

      val s2 = summarizeRecursive(
        project,
        model,
        estimator,
        steps.subList(mid, steps.size),
        tokenLimit,
        settings,
        s1Tokens
      )

      // The two partial summaries go in as user turns with a fixed model reply between them, and
      // the snapshot request is attached to the second one.
      val mergingHistory = listOf(
        UserChatMessage(s1, emptyList()),
        ModelChatMessage("Acknowledged first part. Please provide the second part.", emptyList(), null, null),
        UserChatMessage(
          (if (injectSnapshotPrompt) "$s2\n\n$snapshotPrompt" else s2),
          emptyList()
        )
      )

      val request = ModelRequest(
        systemPrompt,
        emptyList(),
        mergingHistory,
        GenerationConfig.defaultForAgent()
      )
      var result = ""
      // Each ChatMessage chunk overwrites result, so only the last chunk's text is kept; other
      // chunk types are ignored.
      model.streamGenerateContent(request).collect { chunk ->
        when (chunk) {
          is ChatMessage -> result = chunk.text
          else -> Unit
        }
      }
      if (result.isBlank()) {
        // Propagates to getCompressionSummary's handler, which falls back to truncation.
        throw RuntimeException("The model returned an empty summary during recursive merging")
      }
      return result
    } else {
      // DIRECT SUMMARIZATION
      val stepsToSummarize = if (sliceCost > availableBudget && steps.size == 1) {
        // A single step that is too large to split is cut down to the budget instead of being
        // summarized whole.
        listOf(truncateStep(estimator, steps[0], availableBudget))
      } else {
        steps
      }
      return callSummarizer(
        model,
        stepsToSummarize,
        systemPrompt,
        snapshotPrompt,
        injectSnapshotPrompt
      )
    }
  }

  /**
   * Converts steps into a chat request with the compression system prompt and no tools, streams
   * the reply, and returns its final text. It throws on a blank reply.
   */
  private suspend fun callSummarizer(
    model: ModelApi,
    steps: List<Step>,
    systemPrompt: String,
    snapshotPrompt: String,
    injectSnapshotPrompt: Boolean
  ): String {
    // Sorted by timestamp so the converter sees the steps in time order, whatever order the slice
    // was in.
    val sortedSteps = steps.sortedBy { it.timestamp }
    val trajectory = TrajectoryWrapper(sortedSteps)

    // Convert the steps into a ModelRequest, including earlier compression summaries.
    val request = TrajectoryConverter.convert(
      trajectory,
      GenerationConfig.defaultForAgent(),
      TrajectoryConverterOptions(
        CompressionSummaryOptions(true),
        PlanModeOptions(StudioBotFlags.StudioBotPlanMode.NONE, "")
      )
    )

    val messages = request.messages.toMutableList()
    // Merging into a trailing user message avoids two user messages in a row; otherwise the
    // snapshot request becomes a new user message.
    if (injectSnapshotPrompt && messages.isNotEmpty()) {
      val last = messages.last()
      if (last is UserChatMessage) {
        messages[messages.size - 1] = UserChatMessage(
          "${last.text}\n\n$snapshotPrompt",
          last.images
        )
      } else {
        messages.add(UserChatMessage(snapshotPrompt, emptyList()))
      }
    }

    // Only the system prompt, the tools and the possibly extended messages differ from the
    // converted request; its generation config is kept.
    val finalRequest = ModelRequest(
      systemPrompt,
      emptyList(), // No tools during compression
      messages,
      request.generationConfig
    )

    var result = ""
    model.streamGenerateContent(finalRequest).collect { chunk ->
      when (chunk) {
        is ChatMessage -> result = chunk.text
        else -> Unit
      }
    }

    if (result.isBlank()) {
      throw RuntimeException("The model returned an empty summary")
    }

    return result
  }

  /**
   * Returns the step unchanged when it has no text or already fits targetTokens. Otherwise it
   * returns a delegating wrapper that keeps the step's listed kind, so later is-checks still
   * match, and replaces only the text.
   */
  private fun truncateStep(estimator: TokenEstimator, step: Step, targetTokens: Long): Step {
    if (step !is TextBaseStep) return step
    val current = estimator.estimateTextTokens(step.text)
    if (current <= targetTokens) return step

    val truncatedText = estimator.truncateText(step.text, targetTokens)

    // Wrap the original step, replacing only its text.
    return when (step) {
      is UserQueryStep ->
        object : UserQueryStep by step {
          override val text: String = truncatedText
        }
      is ModelResponseStep ->
        object : ModelResponseStep by step {
          override val text: String = truncatedText
        }
      is SystemStep ->
        object : SystemStep by step {
          override val text: String = truncatedText
        }
      is ContextStep ->
        object : ContextStep by step {
          override val text: String = truncatedText
        }
      is UserLogStep ->
        object : UserLogStep by step {
          override val text: String = truncatedText
        }
      else ->
        object : TextBaseStep by step {
          override val text: String = truncatedText
        }
    }
  }

  /**
   * Keeps SYSTEM and FUNCTIONS steps anywhere, plus steps from the last compression's start on,
   * and drops every compression step except the last. Example: ten steps with a compression at
   * index 8 and delta 3 give start 5. Steps 5 to 9 are kept, along with any system or functions
   * steps in 0 to 4.
   */
  private fun getActiveSteps(steps: List<Step>): List<Step> {
    val lastCompressedIndex = steps.indexOfLast { step -> step is CompressionStep }
    if (lastCompressedIndex == -1) return steps
    val step = steps[lastCompressedIndex] as CompressionStep
    val start = (lastCompressedIndex - step.delta).coerceAtLeast(0)
    return steps.filterIndexed { index, s ->
      !((s.type != StepType.SYSTEM && s.type != StepType.FUNCTIONS && index < start) ||
        (s is CompressionStep && index != lastCompressedIndex))
    }
  }

  /**
   * Pure estimate, with no reported usage involved.
   */
  private fun estimateExtraTokens(steps: List<Step>, modelConfig: ModelConfig): Long {
    val tokenEstimator = TokenEstimator(ModelSpecificTokenEstimator.create(modelConfig.id))
    return steps.sumOf { step -> tokenEstimator.estimateMessageTokens(step, true) }
  }

  /**
   * Returns the larger of two measures: the last reported total plus estimates for the steps after
   * it, and a full estimate of all active steps. Example: 40,000 reported at index 6 of 9 with
   * 2,000 estimated after it, against a full estimate of 38,000, gives 42,000.
   */
  private fun calculateTotalTokens(steps: List<Step>, modelConfig: ModelConfig): Long {
    val activeSteps = getActiveSteps(steps)

    val lastCompressedIndex = activeSteps.indexOfLast { step -> step is CompressionStep }
    val lastReportedTokenCountIndex = activeSteps.indexOfLast {
      it is ModelResponseStep && (it.usage?.totalTokens ?: 0L) > 0
    }

    // Usage reported before the last compression reflects history from before that compression, so
    // it is only used when it comes after that step.
    val reportedBaseTokens = if (lastReportedTokenCountIndex != -1 &&
      lastReportedTokenCountIndex > lastCompressedIndex
    ) {
      val lastResponse = activeSteps[lastReportedTokenCountIndex] as ModelResponseStep
      val base = lastResponse.usage?.totalTokens ?: 0L
      val extraSteps = activeSteps.subList(lastReportedTokenCountIndex + 1, activeSteps.size)
      base + estimateExtraTokens(extraSteps, modelConfig)
    } else 0L

    val estimatedBaseTokens = estimateExtraTokens(activeSteps, modelConfig)

    return maxOf(reportedBaseTokens, estimatedBaseTokens)
  }

  /**
   * Returns the system prompt used during compression.
   *
   * If the user provides custom instructions, we prioritize them and wrap them in a standard header.
   * Otherwise, we use the default comprehensive state snapshot prompt.
   */
  private fun getCompressionPrompt(settings: ContextCompressionSettings): String {
    // Custom instructions are trimmed and appended directly after the header text.
    val customInstructions = settings.customInstructions
    if (customInstructions != null) {
      return """
You are the component that summarizes internal chat history. The user has asked for the long history
to be summarized, with a particular goal in mind.

You should distill the entire history into a concise summary of the conversation, with a particular
focus, as described below. Review the goal, agent's actions, tool outputs, file modifications,
and any unresolved questions. Identify every piece of information that is essential for future actions.
The summary will typically be used in a new, empty conversation to solve a sub problem, so
include the details needed for that.

Here are the specific instructions provided for the summary:
      """.trimIndent() + customInstructions.trim()
    }

    return """
You are the component that summarizes internal chat history into a given structure.

When the conversation history grows too large, you will be invoked to distill the entire history into a concise, structured XML snapshot. This snapshot is CRITICAL, as it will become the agent's *only* memory of the past. The agent will resume its work based solely on this snapshot. All crucial details, plans, errors, and user directives MUST be preserved.

First, you will think through the entire history in a private <scratchpad>. Review the user's overall goal, the agent's actions, tool outputs, file modifications, and any unresolved questions. Identify every piece of information that is essential for future actions.

After your reasoning is complete, generate the final <state_snapshot> XML object. Be incredibly dense with information. Omit any irrelevant conversational filler.

The structure MUST be as follows:

<state_snapshot>
    <overall_goal>
        <!-- A single, concise sentence describing the user's high-level objective. -->
        <!-- Example: "Refactor the authentication service to use a new JWT library." -->
    </overall_goal>

    <key_knowledge>
        <!-- Crucial facts, conventions, and constraints the agent must remember based on the conversation history and interaction with the user. Use bullet points. -->
        <!-- Example:
         - Build Command: `npm run build`
         - Testing: Tests are run with `npm test`. Test files must end in `.test.ts`.
         - API Endpoint: The primary API endpoint is `https://api.example.com/v2`.

        -->
    </key_knowledge>

    <file_system_state>
        <!-- List files that have been created, read, modified, or deleted. Note their status and critical learnings. -->
        <!-- Example:
         - CWD: `/home/user/project/src`
         - READ: `package.json` - Confirmed 'axios' is a dependency.
         - MODIFIED: `services/auth.ts` - Replaced 'jsonwebtoken' with 'jose'.
         - CREATED: `tests/new-feature.test.ts` - Initial test structure for the new feature.
        -->
    </file_system_state>

    <recent_actions>
        <!-- A summary of the last few significant agent actions and their outcomes. Focus on facts. -->
        <!-- Example:
         - Ran `grep 'old_function'` which returned 3 results in 2 files.
         - Ran `npm run test`, which failed due to a snapshot mismatch in `UserProfile.test.ts`.
         - Ran `ls -F static/` and discovered image assets are stored as `.webp`.
        -->
    </recent_actions>

    <current_plan>
        <!-- The agent's step-by-step plan. Mark completed steps. -->
        <!-- Example:
         1. [DONE] Identify all files using the deprecated 'UserAPI'.
         2. [IN PROGRESS] Refactor `src/components/UserProfile.tsx` to use the new 'ProfileAPI'.
         3. [TODO] Refactor the remaining files.
         4. [TODO] Update tests to reflect the API change.
        -->
    </current_plan>
</state_snapshot>
    """.trimIndent()
  }

  /**
   * A minimal Trajectory over a fixed step list, so that TrajectoryConverter can convert any
   * slice; both step views return that same list.
   */
  private class TrajectoryWrapper(override val steps: List<Step>) : Trajectory {
    override val id: String = "wrapper"
    override val executionSteps: List<Step>
      get() = steps
    override val timelineSteps: List<Step>
      get() = steps
  }
}
