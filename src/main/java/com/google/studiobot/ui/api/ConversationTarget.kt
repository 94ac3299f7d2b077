package com.google.studiobot.ui.api

import com.google.studiobot.agentsdk.agents.AgentConfiguration

/** Which conversation a query from elsewhere goes to. */
sealed interface ConversationTarget {
  /** The conversation the tool window shows (an empty one if it shows none). */
  data object Current : ConversationTarget

  data class Existing(val conversationId: String) : ConversationTarget

  data class NewConversation(val agentConfiguration: AgentConfiguration? = null) : ConversationTarget
}

/** What became of a query submitted in the tool window. */
sealed interface ChatInToolWindowResult {
  data class Submitted(val conversationId: String) : ChatInToolWindowResult

  data class RequestNotSubmitted(val reason: FailureReason) : ChatInToolWindowResult
}

enum class FailureReason { NO_MODELS_AVAILABLE, CONVERSATION_NOT_FOUND }
