package com.android.studio.ml

import com.android.tools.idea.studiobot.ModelConfig
import java.awt.Color

/**
 * The branding of this plug-in: a first-party one, a third-party one for other providers' models,
 * and a default one where no single provider answers; [forModel] chooses among them by provider.
 */
object DefaultBrandingProviderFactory : ProductBrandingProviderFactory {
  private val firstParty = BrandingProvider("Gemini", Color(0x1A73E8))
  private val thirdParty = BrandingProvider("AI Assistant", Color(0x6A1B9A))
  private val branding = ChatBrandingProvider(defaultBranding = firstParty, firstPartyBranding = firstParty, thirdPartyBranding = thirdParty)

  override fun forFirstParty(): ProductBrandingProvider = firstParty

  /** The chat's branding while [config]'s model answers: that model's branding as the default. */
  fun chatBrandingProvider(config: ModelConfig?): ChatBrandingProvider = branding.copy(defaultBranding = forModel(config))

  override fun forModel(config: ModelConfig?): ProductBrandingProvider =
    branding.forModelProviderClasses(listOfNotNull(config?.providerClass))
}
