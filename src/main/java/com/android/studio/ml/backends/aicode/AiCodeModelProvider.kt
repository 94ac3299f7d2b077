/*
 * Exposes the AiCode backend as a ModelProvider. The injected factory lambdas are shared by an
 * AiCodeModelApiProvider and an AiCodeModel, which is passed as the delegate to ModelQuotaTracker
 * along with the quota service. The model's config comes from the API provider's default config,
 * converted with toV1. Transforms, error handling, metrics and onboarding come from the
 * code-assist plug-in. Readiness follows the authentication state, and user feedback is encoded
 * and sent as telemetry.
 */
package com.android.studio.ml.backends.aicode

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.ProductBrandingProviderFactory
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.TransformService
import com.google.tools.intellij.aiplugin.analytics.AiPluginMetricsReporter
import com.google.tools.intellij.aiplugin.AiPluginErrorHandler
import com.google.tools.intellij.aiplugin.AiPluginTransformService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.google.tools.intellij.aiplugin.onboarding.AiPluginModelOnboarder
import com.android.studio.ml.metrics.SessionIdProvider
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/**
 * Each dependency is a lambda, so it is resolved when invoked rather than at construction, and
 * callers can pass substitutes.
 */
class AiCodeModelProvider(
  private val studioBotFlags: () -> StudioBotFlags = { StudioBotFlags.getInstance()  },
  private val geminiUserInfoProvider: () -> GeminiUserInfoProvider = { GeminiUserInfoProvider.current() },
  private val brandingProvider: () -> ProductBrandingProvider = { ProductBrandingProviderFactory.getInstance().forFirstParty() },
  private val endpoint: () -> AiCodeEndpoint = { AiCodeEndpoint.getInstance() },
  private val sessionIdProvider: () -> String = { SessionIdProvider.sessionId },
  private val quotaService: () -> AiCodeQuotaService = { AiCodeQuotaService.getInstance() },
)  : ModelProvider {

  // Gets the same lambdas as the model below, so both read the same endpoint, session id and quota
  // service sources.
  private val v2ModelProvider =
    AiCodeModelApiProvider(
      studioBotFlags = studioBotFlags,
      geminiUserInfoProvider = geminiUserInfoProvider,
      brandingProvider = brandingProvider,
      endpoint = endpoint,
      sessionIdProvider = sessionIdProvider,
      quotaService = quotaService,
    )

  override val id: String = ID

  // configProvider is a lambda, so the default config is fetched and converted whenever
  // AiCodeModel invokes it, not once here.
  override val model: Model = ModelQuotaTracker(
    delegate = AiCodeModel(
      endpoint = endpoint,
      sessionIdProvider = sessionIdProvider,
      configProvider = {
        v2ModelProvider.configProvider(modelConfig = AiCodeModelApiProvider.DEFAULT_MODEL_CONFIG).toV1()
      }
    ),
    quotaService = quotaService,
  )

  override fun displayName(): String = "AiCode"

  // This provider offers no completion model.
  override val completionModel: CompletionModel? = null

  // The code-assist plug-in's transforms (the server's transformCode API).
  override val transformService: TransformService = AiPluginTransformService()

  // The code-assist plug-in's error messages (quota, sign-in, cloud project...) and their actions.
  override val errorHandler: ErrorHandler = AiPluginErrorHandler()

  // The code-assist plug-in's usage events (sent only with the user's opt-in).
  override fun metricsReporter(): MetricsReporter = AiPluginMetricsReporter

  // The code-assist onboarding (sign-in, tier, cloud project) of the code-assist plug-in.
  override val onboarder: ModelOnboarder = AiPluginModelOnboarder(this)

  // The flags are read on every call, so a flag change takes effect without rebuilding the
  // provider.
  override fun isEnabled(): Boolean = studioBotFlags().isAiCodeBackendEnabled()

  override val isLoginRequired: Boolean = true

  override fun getState(): ModelProvider.State {
    // Every authentication state other than Authorized leads to onboarding.
    return if (Authenticator.current().authenticationState.value !is Authenticator.AuthState.Authorized) {
      ModelProvider.State.Onboarding()
    } else {
      ModelProvider.State.Ready
    }
  }

  override fun reportClientEvent(event: ChatBotEvent) {
    // Only UserFeedback causes any work; ActionInvoked and all other events are ignored.
    when (event) {
      is ChatBotEvent.UserFeedback -> sendFeedback(event)
      is ChatBotEvent.ActionInvoked -> {}
      else -> {}
    }
  }

  // Sends the feedback synchronously; failures are only logged.
  private fun sendFeedback(feedback: ChatBotEvent.UserFeedback) {
    // A null request from the encoder means there is nothing to send, so the endpoint is never
    // called.
    val request = AiCodeTypeEncoder.sendTelemetryRequest(feedback) ?: return
    try {
      // runBlocking holds the calling thread until the telemetry call returns or the deadline
      // expires.
      runBlocking {
        endpoint().telemetryService.withDeadlineAfter(REPORT_EVENT_DEADLINE.inWholeMilliseconds, TimeUnit.MILLISECONDS).sendTelemetry(request)
      }
    }
    catch (e: Exception) {
      // Catching Exception keeps a failed report from reaching the caller of reportClientEvent.
      Logger.getInstance(AiCodeModelProvider::class.java).warn("could not log sentiment", e)
    }
  }

  // Maps the server model config to the v1 form. A null providerName falls back to providerClass.
  // Each blob type contributes its first component as a MimeType, and toSet drops duplicates.
  // Token limits are narrowed with toInt, and menuOptionSupported is always true.
  fun com.google.studiobot.datamodel.models.ModelConfig.toV1(): ModelConfig = ModelConfig(
    providerClass = providerClass,
    providerName = providerName ?: providerClass,
    displayName = displayName,
    description = description,
    supportedMimeTypes = supportedBlobTypes
      .map { (mimeType) -> MimeType(mimeType) }
      .toSet(),
    inputTokenLimit = inputTokenLimit.toInt(),
    outputTokenLimit = outputTokenLimit.toInt(),
    thirdParty = isThirdParty,
    supportsFunctionCalling = supportsFunctionCalling,
    linksSanitized = linksSanitized,
    supportedGenerationMethods = supportedGenerationMethods,
    isFeedbackSupported = isFeedbackSupported,
    supportsWebSearch = supportsWebSearch,
    menuOptionSupported = true,
  )

  companion object {
    // The string returned as this provider's id.
    const val ID: String = "com.android.studio.ml.aicode.AiCodeModelProvider"
  }
}
