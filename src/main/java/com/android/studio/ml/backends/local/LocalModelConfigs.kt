package com.android.studio.ml.backends.local

import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.tools.idea.studiobot.ModelConfig

/** The provider class of models on local servers. */
const val LOCAL_PROVIDER_CLASS = "local"

/** The config of a local model for the provider named [provider]; its id is the model's id on its server. */
fun ModelDetails.toModelConfig(provider: String): ModelConfig =
  ModelConfig(
    identifier.substringAfter('/'),
    LOCAL_PROVIDER_CLASS,
    provider,
    name,
    inputTokenLimit = inputTokenLimit ?: 16384,
    outputTokenLimit = outputTokenLimit ?: 16384,
    thirdParty = true,
    supportsFunctionCalling = true,
  )
