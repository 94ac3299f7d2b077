/*
 * Submits a query to a conversation and records what happens until that query's turn ends.
 * submitAndRecordStats attaches a StatsCollector as a listener, submits the query and suspends
 * until the collector sees the matching finish event. It then builds AgentInteractionStats from
 * the elapsed time and the recorded events, and throws them inside an AgentInteractionException if
 * the turn failed. startTurn uses a lighter listener that only gathers model response steps, and
 * extractResponse reads the final answer text from those steps. Timing lines are printed only when
 * the timing system property is "true".
 */
package com.google.tools.aiplugin.editor.changereview.harness

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.tools.aiplugin.editor.changereview.model.AgentInteractionStats
import com.google.tools.aiplugin.editor.changereview.model.TimedAgentEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** Suspends until the conversation is finished and returns the stats. */
suspend fun Conversation.submitAndRecordStats(
  query: String,
  onProgressUpdate: (String) -> Unit = {},
): AgentInteractionStats {
  val startTime = TimeSource.Monotonic.markNow()
  // Timing is on only when the property, lowercased, equals "true"; an absent property gives
  // false.
  val isTimingEnabled = System.getProperty("studiobot.change.review.timing.log")?.lowercase() == "true"

  if (isTimingEnabled) {
    // Collapses the query to one line and cuts it at 80 characters; a 100-character query prints
    // its first 80 characters followed by "...".
    val queryPrefix = query.trim().replace("\n", " ").let { if (it.length > 80) it.take(80) + "..." else it }
    println("[ChangeReview Timing] >>> submitAndWait starting (convId=$id) | query=\"$queryPrefix\"")
  }

  val collector = StatsCollector(startTime, isTimingEnabled, onProgressUpdate)
  // The collector is added before the query is submitted, so events emitted from the very start of
  // the submission are recorded.
  addListener(collector)
  val finishedError =
    try {
      submitUserQuery(query, emptyList(), emptyList())
      collector.awaitFinished()
    } finally {
      // The listener is removed even when submission or waiting throws, including on cancellation.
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
  // The stats are built on failure too, so the exception carries the events collected up to the
  // error.
  if (finishedError != null) {
    throw AgentInteractionException(stats, finishedError)
  }
  return stats
}

/** Runs one turn of [text] and returns the model's answers in it. */
internal suspend fun Conversation.startTurn(text: String, blobs: List<Blob>?): List<Step> {
  // A thread-safe list, because the listener appends to it and the function then returns it.
  val answers = CopyOnWriteArrayList<Step>()
  val listener =
    object : ConversationListener {
      override fun onModelInteractionFinished(event: ConversationEvent.ModelInteractionFinished) {
        answers += event.modelResponseStep
      }
    }
  addListener(listener)
  try {
    // A null blob list is sent as an empty one.
    submitUserQuery(text, blobs.orEmpty(), emptyList())
  } finally {
    removeListener(listener)
  }
  return answers
}

/** The model's last answer text in [turn]. */
internal fun extractResponse(turn: List<Step>): String =
  turn.filterIsInstance<ModelResponseStep>().mapNotNull { it.text }.lastOrNull { it.isNotBlank() }.orEmpty()

/**
 * Formats the token counts on one line; StatsCollector reports this text as progress for each
 * model response that has usage data.
 */
val ModelUsageStats.string: String
  get() =
    "Usage stats: input=$inputTokens, output=$outputTokens, thinking=$thinkingOutputTokens, total=$totalTokens, cached=$cacheReadTokens"

/**
 * Records the events of one submitted query, with their times; reports tool calls and model requests
 * through [onProgressUpdate], and prints them when [isTimingEnabled].
 */
class StatsCollector(
  private val startTime: TimeMark,
  private val isTimingEnabled: Boolean,
  private val onProgressUpdate: (String) -> Unit,
) : ConversationListener {
  private val events = CopyOnWriteArrayList<TimedAgentEvent>()
  private val finished = CompletableDeferred<Throwable?>()
  /**
   * Set from the first UserQueryStarted only; a UserQueryFinished with any other trajectory id
   * does not end the wait.
   */
  private var queryTrajectoryId: String? = null

  val collectedEvents: List<TimedAgentEvent>
    get() = events.toList()

  /**
   * Every event is stored with its offset from startTime; only some event types also produce a
   * progress message.
   */
  override fun onEvent(event: ConversationEvent) {
    events += TimedAgentEvent(startTime.elapsedNow(), event)
    val progress =
      when (event) {
        is ConversationEvent.UserQueryStarted -> { if (queryTrajectoryId == null) queryTrajectoryId = event.trajectoryId; null }
        is ConversationEvent.ModelRequestStarted -> "Waiting for the model"
        is ConversationEvent.ModelResponseReceived -> event.response.usage?.string
        is ConversationEvent.ToolCallStarted -> "Running ${event.step.toolName}"
        is ConversationEvent.UserQueryFinished -> { if (event.trajectoryId == queryTrajectoryId) finished.complete(event.error); null }
        else -> null
      }
    // A null value, such as a response without usage data or an unhandled event type, reports
    // nothing.
    if (progress != null) {
      onProgressUpdate(progress)
      if (isTimingEnabled) println("[ChangeReview Timing] ${startTime.elapsedNow()} $progress")
    }
  }

  /** The error the query's turn ended with, or null when it ended well. */
  suspend fun awaitFinished(): Throwable? = finished.await()
}
