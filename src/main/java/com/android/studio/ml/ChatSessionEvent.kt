package com.android.studio.ml

import com.android.studio.ml.bot.ResponseMode
import kotlin.time.Duration

/** Usage of chat sessions: listing them and loading one. */
sealed class ChatSessionEvent {
  data class List(val responseMode: ResponseMode, val duration: Duration, val sessionCount: Int) : ChatSessionEvent()

  data class Load(
    val responseMode: ResponseMode?,
    val duration: Duration?,
    val entryCount: Int,
    val failureReason: String? = null,
  ) : ChatSessionEvent()
}
