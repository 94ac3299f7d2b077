/*
 * Gives the code-assist model's config the provider name that the branding provider picks for the
 * signed-in user. configProvider copies the given config and keeps everything except providerName.
 * To choose the name it passes the flags, the current user info value and the config's own
 * provider name, or NAME when the config has none.
 */
package com.android.studio.ml.backends.aicode

import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.models.ModelConfig

/** What the code-assist server's model is, as the signed-in user sees it. */
class AiCodeModelApiProvider(
  private val studioBotFlags: () -> StudioBotFlags,
  private val geminiUserInfoProvider: () -> GeminiUserInfoProvider,
  private val brandingProvider: () -> ProductBrandingProvider,
  private val endpoint: () -> AiCodeEndpoint,
  private val sessionIdProvider: () -> String,
  private val quotaService: () -> AiCodeQuotaService,
) {
  /** [modelConfig] named for the user's tier, as the branding names it. */
  fun configProvider(modelConfig: ModelConfig): ModelConfig =
    modelConfig.copy(
      providerName =
        brandingProvider().getModelConfigProviderName(studioBotFlags(), geminiUserInfoProvider().userInfo.value, modelConfig.providerName ?: NAME)
    )

  companion object {
    const val PROVIDER_CLASS = "AICode"
    const val NAME = "Gemini"

    // Describes the server's model: one million input tokens, 65,536 output tokens, JPEG, PNG and
    // WEBP images, function calling, web search and feedback, streamed through
    // streamGenerateContent.
    val DEFAULT_MODEL_CONFIG =
      ModelConfig(
        id = "default",
        displayName = "Gemini",
        providerClass = PROVIDER_CLASS,
        providerName = NAME,
        inputTokenLimit = 1_000_000,
        outputTokenLimit = 65_536,
        description = "The model of the code-assist server",
        supportedBlobTypes = setOf(MimeType.JPEG, MimeType.PNG, MimeType.WEBP),
        isThirdParty = false,
        supportsFunctionCalling = true,
        linksSanitized = true,
        supportedGenerationMethods = listOf("streamGenerateContent"),
        isFeedbackSupported = true,
        supportsWebSearch = true,
      )
  }
}
