package com.android.studio.ml.modelproviders.data

import java.util.UUID
import kotlinx.serialization.Serializable

/** One model provider the user set up, with its settings and its models. */
@Serializable
class ProviderDetails(
  val providerType: ProviderType,
  val providerUUID: String = UUID.randomUUID().toString(),
  var providerData: ProviderData? = null,
  /** Settings of a remote provider as saved before [providerData] existed. */
  var remoteData: ProviderData? = null,
  var modelList: List<ModelDetails> = emptyList(),
)
