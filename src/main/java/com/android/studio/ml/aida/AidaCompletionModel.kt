package com.android.studio.ml.aida

import com.android.studio.ml.CompletionModel
import com.google.studiobot.agentsdk.models.ModelId

/** The inline code completion model of the first-party server, allowed [completionsPerHour] requests an hour. */
class AidaCompletionModel(val completionsPerHour: Int) : CompletionModel {
  override val id: ModelId = ModelId.Custom("Codey", "com.android.studio.ml.AidaModel", "aida-completion")

  override val displayName: String = "Gemini"
}
