package com.android.studio.ml.bot.context

/** Something that happened in the IDE that the agent should know of at its next turn. */
sealed class IdeEvent {
  abstract val description: String

  /** The user resolved the agent's changes of [path]. */
  data class ChangesResolved(val path: String, override val description: String) : IdeEvent()
}
