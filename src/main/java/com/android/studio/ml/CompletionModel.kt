package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import com.google.studiobot.agentsdk.models.ModelId

/** A model that completes code as the user types. */
interface CompletionModel {
  val id: ModelId

  val displayName: String

  /** Whether this model completes code of [mimeType]. */
  fun isSupportedLanguage(mimeType: MimeType): Boolean
}
