package com.google.studiobot.datamodel.models

/** Describes a model: its id, names, provider and token limits. */
data class ModelConfig(
  val id: String,
  val displayName: String = id,
  val providerClass: String = "",
  val providerName: String? = null,
  val inputTokenLimit: Long = 128_000,
  val outputTokenLimit: Long = 8_192,
  val description: String = "",
)
