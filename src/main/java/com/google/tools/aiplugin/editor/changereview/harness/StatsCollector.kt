package com.google.tools.aiplugin.editor.changereview.harness

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.tools.aiplugin.editor.changereview.model.AgentInteractionStats
import kotlin.time.TimeSource

/** Suspends until the conversation is finished and returns the stats. */
suspend fun Conversation.submitAndRecordStats(
  query: String,
  onProgressUpdate: (String) -> Unit = {},
): AgentInteractionStats {
  val startTime = TimeSource.Monotonic.markNow()
  val isTimingEnabled = System.getProperty("studiobot.change.review.timing.log")?.lowercase() == "true"

  if (isTimingEnabled) {
    // Flatten the query to one line and cap it at 80 characters plus "...", so a long query logs
    // as one short line.
    val queryPrefix = query.trim().replace("\n", " ").let { if (it.length > 80) it.take(80) + "..." else it }
    println("[ChangeReview Timing] >>> submitAndWait starting (convId=$id) | query=\"$queryPrefix\"")
  }

  val collector = StatsCollector(startTime, isTimingEnabled, onProgressUpdate)
  // Register before submitting so no early event is missed; the finally below always unregisters,
  // even when submitting throws or the coroutine is cancelled.
  addListener(collector)
  val finishedError =
    try {
      submitUserQuery(query, emptyList(), emptyList())
      collector.awaitFinished()
    } finally {
      removeListener(collector)
      if (isTimingEnabled) {
        println("[ChangeReview Timing] <<< submitAndWait finished (convId=$id) | totalTime=${startTime.elapsedNow()}")
      }
    }
  val stats = AgentInteractionStats(
    conversationId = id,
    startTime = startTime,
    totalDuration = startTime.elapsedNow(),
    isError = finishedError != null,
    finishErrorType = finishedError?.let { it::class.simpleName },
    agentEvents = collector.collectedEvents,
  )
  // Throw only after the stats exist, so callers get them through the exception.
  if (finishedError != null) {
    throw AgentInteractionException(stats, finishedError)
  }
  return stats
}

val ModelUsageStats.string: String
  get() =
    "Usage stats: input=$inputTokens, output=$outputTokens, thinking=$thinkingOutputTokens, total=$totalTokens, cached=$cacheReadTokens"
