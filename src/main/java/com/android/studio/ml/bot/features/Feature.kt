package com.android.studio.ml.bot.features

import com.android.tools.idea.studiobot.Model
import com.google.studiobot.agentsdk.models.ModelId

/** A feature of the assistant that needs a model of its [category]. */
sealed class Feature<M : Any>(val category: FeatureCategory<M>) {
  /** Whether the feature can run on the model [modelId]. */
  open fun canUseModel(modelId: ModelId): Boolean = true

  /** The provider this feature prefers when the user chose none; null leaves the choice to the first usable one. */
  open fun <P> pickDefault(providers: List<P>, idOf: (P) -> ModelId?): P? = null

  /** Predicts the user's next edit; it runs on chat models. */
  object NextEditPrediction : Feature<Model>(FeatureCategory.Chat)
}
