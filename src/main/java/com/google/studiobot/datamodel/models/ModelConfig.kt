package com.google.studiobot.datamodel.models

import com.google.studiobot.datamodel.data.MimeType

/** Describes a model: its id, names, provider and token limits, and what it supports. */
data class ModelConfig(
  val id: String,
  val displayName: String = id,
  val providerClass: String = "",
  val providerName: String? = null,
  val inputTokenLimit: Long = 128_000,
  val outputTokenLimit: Long = 8_192,
  val description: String = "",
  /** The kinds of blobs (images) the model reads. */
  val supportedBlobTypes: Set<MimeType> = emptySet(),
  val isThirdParty: Boolean = false,
  val supportsFunctionCalling: Boolean = true,
  val linksSanitized: Boolean = false,
  val supportedGenerationMethods: List<String> = emptyList(),
  val isFeedbackSupported: Boolean = false,
  val supportsWebSearch: Boolean = false,
  val hasNoResourceLimit: Boolean = false,
  val handlesCoreTools: Boolean = false,
  val isLatencySensitive: Boolean = false,
  val validationPassed: Boolean = false,
) {
  /** A model [modelId] of class [modelClass] from the provider [providerUUID], by its sizes in tokens. */
  constructor(
    modelId: String,
    modelClass: String,
    providerUUID: String?,
    modelDisplayName: String,
    supportedInputFormats: Set<MimeType>,
    inputSizeLimit: Int,
    outputSizeLimit: Int,
    hasNoResourceLimit: Boolean,
    handlesCoreTools: Boolean,
    isLatencySensitive: Boolean,
    validationPassed: Boolean,
  ) : this(
    id = modelId,
    displayName = modelDisplayName,
    providerClass = modelClass,
    providerName = providerUUID,
    inputTokenLimit = inputSizeLimit.toLong(),
    outputTokenLimit = outputSizeLimit.toLong(),
    supportedBlobTypes = supportedInputFormats,
    isThirdParty = true,
    hasNoResourceLimit = hasNoResourceLimit,
    handlesCoreTools = handlesCoreTools,
    isLatencySensitive = isLatencySensitive,
    validationPassed = validationPassed,
  )
}
