/*
 * Runs one model generation under a retry policy with two limits, one per call and one counted
 * across calls, then emits the result into the caller's flow. The shared AtomicInteger is checked
 * before each retry decision and raised only when a retry is granted, so the cap applies to every
 * call that receives the same counter.
 */
package com.google.aiplugin.agents.harness

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.MaxRetriesExceededException
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.agents.shouldRetryGenerateContent
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.toList

/**
 * Generates model content with retries and emits it. For subagents the whole response is
 * collected first, and the final response (one without function calls) gets its metadata updated.
 */
internal suspend fun FlowCollector<Content>.collectModelContent(
  model: Model,
  prompt: Prompt,
  generationConfig: GenerationConfig,
  context: InvocationContext,
  harness: DefaultAgentHarness,
  runConfig: RunConfig,
  totalRetries: AtomicInteger,
) {
  val modelResponseStream =
    model.generateContent(prompt, generationConfig)
      .retryWhen { cause, attempt ->
        // Check the total retry count before querying the runConfig
        val maxTotalRetries = runConfig.maxTotalRetries
        // A null cap means no overall limit. With a cap of 3 and the counter at 3, the next
        // failure throws instead of retrying.
        if (maxTotalRetries != null && totalRetries.get() >= maxTotalRetries) {
          Logger.getInstance(FlowCollector::class.java).warn("Exceeded max total retries: $maxTotalRetries. Aborting.", cause)
          throw MaxRetriesExceededException("Exceeded maximum total retries of $maxTotalRetries")
        }
        val shouldRetry = runConfig.shouldRetryGenerateContent(cause, attempt)
        if (shouldRetry) {
          // Failures that are not retried leave the counter unchanged.
          totalRetries.incrementAndGet()
        }
        // Returning false lets retryWhen rethrow the original cause to the collector.
        shouldRetry
      }

  val responseStream =
    if (context.isSubAgent) {
      // This waits for the whole stream, retries included, so a subagent emits nothing until the
      // model finishes.
      var modelContents = modelResponseStream.toList()
      // An empty response also counts as final.
      val isLastResponse = !modelContents.any { it is Content.FunctionCall }
      if (isLastResponse) {
        modelContents = harness.updateMetadataForFinalPrompt(modelContents)
      }
      modelContents.asFlow()
    } else {
      // Other agents pass each item on as it arrives.
      modelResponseStream
    }

  emitAll(responseStream)
}
