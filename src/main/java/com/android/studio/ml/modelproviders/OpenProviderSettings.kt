package com.android.studio.ml.modelproviders

import com.android.studio.ml.modelproviders.data.ProviderType

/** What the model providers settings page shows when it opens. */
sealed interface OpenProviderSettings {
  /** A provider of [providerType]: the first one saved, else a new one. */
  data class WithProviderType(val providerType: ProviderType) : OpenProviderSettings
}
