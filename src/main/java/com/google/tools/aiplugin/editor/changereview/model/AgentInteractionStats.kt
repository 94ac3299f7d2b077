package com.google.tools.aiplugin.editor.changereview.model

import com.google.studiobot.agentsdk.conversations.ConversationEvent
import kotlin.time.Duration
import kotlin.time.TimeMark

/** How one submitted query of a review conversation went: its time, outcome and the events it raised. */
data class AgentInteractionStats(
  val conversationId: String,
  val startTime: TimeMark,
  val totalDuration: Duration,
  val isError: Boolean,
  val finishErrorType: String?,
  val agentEvents: List<TimedAgentEvent>,
)

/** A conversation event and when it came, counted from the query's start. */
data class TimedAgentEvent(val elapsed: Duration, val event: ConversationEvent)
