package com.android.studio.ml.bot.features

import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSetId

/** The set used when the user has none: no model chosen for any slot. */
val DEFAULT_MODEL_SET = ModelSet("Default", ModelSetId("default"), emptyMap())

/** The active model set: the one with [activeModelSetId], else the first of [modelSets], else the default. */
fun currentModelSetCombiner(activeModelSetId: ModelSetId?, modelSets: List<ModelSet>): ModelSet =
  modelSets.firstOrNull { it.id == activeModelSetId } ?: modelSets.firstOrNull() ?: DEFAULT_MODEL_SET
