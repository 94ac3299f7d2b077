package com.google.tools.aiplugin.editor.prediction

/** Gives the prediction model to use now, or null when there is none. */
fun interface PredictionModelProvider {
  suspend fun provide(): PredictionModel?
}
