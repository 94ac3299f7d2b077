package com.android.studio.ml.modelproviders.data

import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** One model of a provider, as listed by it; [enabled] models are offered in the model picker. */
@Serializable
data class ModelDetails(
  val name: String,
  val identifier: String,
  var enabled: Boolean,
  val inputTokenLimit: Int? = null,
  val outputTokenLimit: Int? = null,
  @Transient val releaseDate: Instant? = null,
)
