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
}
