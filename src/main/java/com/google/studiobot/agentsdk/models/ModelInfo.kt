package com.google.studiobot.agentsdk.models

/** A model as a picker lists it. */
data class ModelInfo(val modelId: ModelId, val displayName: String)
