package com.android.studio.ml

import com.google.studiobot.agentsdk.models.ModelId

/** A model that completes code as the user types. */
interface CompletionModel {
  val id: ModelId

  val displayName: String
}
