package com.android.studio.ml.bot.ui.compose.timeline.messages

/** What the model is doing in a plan step right now. */
sealed class ThinkerState {
  data object None : ThinkerState()

  data class CallingTool(val toolCall: ComposeChunk.ToolCall<*>) : ThinkerState()

  data class Thinking(val thinking: ComposeChunk.Thinking) : ThinkerState()
}
