package com.android.studio.ml.backends.local

import com.android.studio.ml.modelproviders.data.ModelDetails

/** A model on a local server: its [id] there, and what the server tells of it. */
data class LocalModel(val id: String, val displayName: String? = null, val contextLength: Int? = null) {
  /** The model as the settings list it; its identifier also names the port it is served on. */
  fun toModelDetails(port: Int): ModelDetails =
    ModelDetails(displayName ?: id, LocalModelFetcher.combinePortWithModelId(port, id), false, inputTokenLimit = contextLength)
}
