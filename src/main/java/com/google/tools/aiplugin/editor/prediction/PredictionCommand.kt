/*
 * The messages sent to the predictor loop, covering history updates, prediction requests, config
 * changes, pausing and flushing.
 */
package com.google.tools.aiplugin.editor.prediction

/** What the predictor's loop is asked to do. */
sealed class PredictionCommand {
  data class UpdateHistory(val change: DocumentChange) : PredictionCommand()

  object Predict : PredictionCommand()

  data class UpdateConfig(val config: Config) : PredictionCommand()

  /**
   * Carries the reason along with the flag.
   */
  data class SetPaused(val paused: Boolean, val reason: PauseReason) : PredictionCommand()

  object Flush : PredictionCommand()
}
