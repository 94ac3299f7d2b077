package com.android.studio.ml.bot.ui.compose.timeline.messages

/** Where a plan step is. */
enum class StepState {
  Ongoing,
  Done,
  Cancelled,
}
