package com.google.tools.intellij.aiplugin.analytics

import com.android.studio.ml.ChatBotEvent

/** The code-assist chat's data of one answer, kept with its events for the usage events. */
data class ChatMetadata(
  val traceId: String?,
  val isStreamingChat: Boolean,
  val language: String?,
  val addedLinesCount: Int?,
  val responseMode: ChatBotEvent.BotResponse.ChatMode?,
)
