package com.android.studio.ml.bot.agents.tools.build

/** The state of a build that a build tool started, as its header shows it. */
enum class Status {
  Waiting,
  Unknown,
  Failed,
  Interrupted,
  FinishedWithErrors,
  FinishedSuccessfully,
}
