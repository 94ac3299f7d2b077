package com.google.tools.aiplugin.editor.prediction

/** The model that predicts the next edit from a prompt. */
interface PredictionModel {
  val id: String

  suspend fun generate(prompt: String): Response

  /** The model's reply and how long it took. */
  class Response(val text: String, val durationMs: Long = 0)
}
