package com.google.studiobot.agentsdk.models

/** A named choice of a model for each [ModelSlot]. */
data class ModelSet(val name: String?, val id: ModelSetId, val models: Map<ModelSlot, ModelId>)
