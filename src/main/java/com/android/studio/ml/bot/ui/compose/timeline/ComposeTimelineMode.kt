package com.android.studio.ml.bot.ui.compose.timeline

/** Whether a timeline chats or runs the agent. */
enum class ComposeTimelineMode {
  Chat,
  Agent,
}
