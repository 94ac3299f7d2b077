package com.android.studio.ml

import com.android.tools.idea.studiobot.ModelConfig

/** Picks the branding for first-party use or for the model that answers. */
interface ProductBrandingProviderFactory {
  fun forFirstParty(): ProductBrandingProvider

  fun forModel(config: ModelConfig?): ProductBrandingProvider

  companion object {
    @JvmStatic fun getInstance(): ProductBrandingProviderFactory = DefaultBrandingProviderFactory
  }
}
