package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/** Something the user did in the chat that a model provider may report. */
sealed interface ChatBotEvent {
  /** How parsing a code block of an answer went. */
  data class ParseResult(
    val metadata: SmlMetadata,
    val language: MimeType?,
    val success: Boolean,
    val hasErrors: Boolean,
    val errorWhileParsing: Boolean,
  ) : ChatBotEvent

  /** Where in the IDE a chat query came from. */
  enum class EntryPoint {
    OTHER,
    OTHER_EDITOR,
    DOCUMENT,
    QUICK_EDIT,
  }

  /** The assistant was invoked from [entryPoint]. */
  data class BotInvoked(val entryPoint: EntryPoint) : ChatBotEvent

  /** The user's review of an implementation plan in planning mode. */
  sealed interface PlanningModeEvent : ChatBotEvent {
    data class PlanApproved(val sessionId: String) : PlanningModeEvent

    data class CommentsSent(val commentCount: Int, val sessionId: String) : PlanningModeEvent
  }
}
