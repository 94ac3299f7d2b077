package com.android.studio.ml.bot

/** Whether the assistant answers as a chat or acts as an agent. */
enum class ResponseMode {
  Chat,
  Agent,
}
