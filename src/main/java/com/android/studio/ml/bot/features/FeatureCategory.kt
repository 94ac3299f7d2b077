package com.android.studio.ml.bot.features

import com.android.studio.ml.CompletionModel
import com.android.tools.idea.studiobot.Model
import kotlin.reflect.KClass

/** A group of features that use the same kind of model ([modelClass]). */
sealed class FeatureCategory<M : Any>(val modelClass: KClass<M>) {
  /** Features answered by chat models. */
  object Chat : FeatureCategory<Model>(Model::class)

  /** Code completion as the user types. */
  object CodeCompletion : FeatureCategory<CompletionModel>(CompletionModel::class)
}
