package com.android.tools.idea.studiobot

/** What a [Model] is and what it supports. A null [id] means the provider's default model. */
data class ModelConfig(
  val id: String? = null,
  val providerClass: String,
  val providerName: String? = null,
  val displayName: String? = null,
  val description: String? = null,
  val supportedMimeTypes: Set<MimeType> = emptySet(),
  val supportedImageMimeTypes: Set<MimeType> = supportedMimeTypes,
  val inputTokenLimit: Int = 0,
  val outputTokenLimit: Int = 0,
  val thirdParty: Boolean = true,
  val supportsFunctionCalling: Boolean = false,
  val supportsSystemInstructions: Boolean = false,
  val supportsCodeExecution: Boolean = false,
  val supportsResponseSchema: Boolean = false,
  val linksSanitized: Boolean = false,
  val supportedGenerationMethods: List<String> = emptyList(),
  val isFeedbackSupported: Boolean = false,
  val supportsWebSearch: Boolean = false,
  val menuOptionSupported: Boolean = true,
)
