package com.google.studiobot.datamodel.agents

import java.io.IOException
import java.util.concurrent.TimeoutException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Limits of one agent run: [maxIterations] turns of the agent loop, [maxLlmCalls] model calls,
 * [maxRetriesPerCall] retries of one failed model call and [maxTotalRetries] retries in all (null:
 * no overall limit).
 */
data class RunConfig(
  val maxIterations: Int = 50,
  val maxLlmCalls: Int = maxIterations,
  val maxRetriesPerCall: Int = 3,
  val maxTotalRetries: Int? = 10,
)

/**
 * Whether a model call that failed with [cause] on its [attempt]-th retry (0-based) is tried again:
 * only failures of the connection (I/O errors, timeouts), at most [RunConfig.maxRetriesPerCall]
 * times.
 */
fun RunConfig.shouldRetryGenerateContent(cause: Throwable, attempt: Long): Boolean {
  if (cause is CancellationException || attempt >= maxRetriesPerCall) return false
  return generateSequence(cause) { it.cause }.any { it is IOException || it is TimeoutException }
}
