/*
 * Sorts a signed-in user into a tier result by sending a LoadCodeAssist request and reading the
 * response's paidTier, currentTier and allowedTiers. The project id sent comes from the caller,
 * else an in-memory cache keyed by the profile email, else the plugin settings. A successful
 * enterprise classification writes the returned project back into that cache, so later calls can
 * reuse it. Any exception during the request or the classification is logged with a trace id and
 * becomes Unknown.
 */
package com.android.studio.ml.onboarding.common

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.onboarding.InMemoryProjectIdCache
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger

/**
 * When no AiPluginApi is passed in, it is taken from the application service registry, and
 * construction throws if that service is not registered.
 */
@StabilityInferred(parameters = 0)
class GiasUserTypeFetcherImpl(
    private val aiPluginApi: AiPluginApi =
        ApplicationManager.getApplication().getService(AiPluginApi::class.java)
            ?: throw RuntimeException(
                "Cannot find service ${AiPluginApi::class.java.name} (classloader=${AiPluginApi::class.java.classLoader}, client=${ClientId.currentOrNull})"
            )
) : GiasUserTypeFetcher {
  companion object {
    private const val GEMINI_LOGIN_FEATURE_KEY = "Gemini"
    /**
     * Compared against the ids in both currentTier and allowedTiers to detect the free tier.
     */
    const val FREE_TIER_ID = "free-tier"
    /**
     * Loaded once from the bundle, because free-tier results get their display text locally rather
     * than from the response.
     */
    private val freeTierDisplayName =
        OnboardingCommonBundle.message("sml.gias.tier.free.display.name")
    private val freeTierUpgradeMsg =
        OnboardingCommonBundle.message("sml.gias.tier.free.upgrade.message")
  }

  private val logger: Logger = Logger.getInstance(GiasUserTypeFetcherImpl::class.java)

  override suspend fun fetchUserType(
      authState: Authenticator.AuthState.Authorized,
      projectId: String?,
  ): GiasUserTypeFetcher.Result {
    try {
      logger.debug("Refreshing variants")
      // Fetch the user project id from settings
      val projectIdInSettings =
          (ApplicationManager.getApplication()
              .getService(AiPluginSettingsProvider::class.java)
              ?: throw RuntimeException(
                  "Cannot find service ${AiPluginSettingsProvider::class.java.name} (classloader=${AiPluginSettingsProvider::class.java.classLoader}, client=${ClientId.currentOrNull})"
              ))
              .caicProjectSettingState
              .value
      val request =
          LoadCodeAssistRequest().apply {
            metadata = PluginInfoUtil.buildClientMetadata()
            // The first non-null source wins. A caller-supplied id overrides a cached one, and a
            // cached one overrides the settings value. All three may be null, and the request is
            // then sent without a project.
            cloudaicompanionProject =
                projectId
                    ?: InMemoryProjectIdCache.getInstance().get(authState.profileInfo.email)
                    ?: projectIdInSettings
          }

      logger.info("Request to loadCodeAssist: ${request.toPrettyString()}")
      val (response, headers) = aiPluginApi.loadCodeAssist(request)
      // Falls back to "none" so that log lines always carry a trace value.
      val traceId = TrackingEvent.getTraceId(headers) ?: "none"
      logger.info("Response from loadCodeAssist: ${response.toPrettyString()}, trace ID: $traceId")

      val paidTier = response.paidTier
      val currentTier = response.currentTier
      // A paid tier whose usesGcpTos is false or null counts as a consumer subscription. For
      // example, paidTier {usesGcpTos=null} yields Consumer with isPaidTier=true, whatever
      // currentTier holds.
      return if (paidTier != null && paidTier.usesGcpTos != true) {
        GiasUserTypeFetcher.Result.Consumer(
            tierDetails =
                GiasUserTypeFetcher.TierDetails(
                    id = paidTier.id,
                    displayName = paidTier.name,
                    upgradeMsg = paidTier.upgradeSubscriptionText),
            isPaidTier = true)
      } else if (currentTier == null || paidTier == null) {
        // Reached when currentTier is missing, or when paidTier is missing. A present paidTier
        // reaching this point uses GCP terms.
        val allowedTiers = response.allowedTiers
        val modernSignedOut = currentTier?.id == FREE_TIER_ID
        // A current tier of free-tier, or a default allowed entry with that id, gives the free
        // tier.
        if (modernSignedOut || allowedTiers?.any { it.id == FREE_TIER_ID && it.isDefault } == true) {
          // Free tier
          GiasUserTypeFetcher.Result.Consumer(
              tierDetails =
                  GiasUserTypeFetcher.TierDetails(
                      id = FREE_TIER_ID,
                      displayName = freeTierDisplayName,
                      upgradeMsg = freeTierUpgradeMsg),
              isPaidTier = false)
        } else {
          // Only when currentTier is null can this be true. The first tier that needs a specified
          // project, if any, is offered as the choice.
          if (isUnlicensedDasher(response)) {
            // Dasher user
            val allowedTier =
                allowedTiers
                    ?.firstOrNull { it.usesGcpTos == true || it.userDefinedCloudaicompanionProject == true }
            GiasUserTypeFetcher.Result.DasherUserChoice(allowedTier?.id)
          } else {
            // The protocol says that enterprise tier is returned in the allowed_tiers list with the
            // flag isDefault set to true, in the case when onboarding is required.
            val enterpriseTier =
                allowedTiers?.firstOrNull {
                  (it.usesGcpTos == true || it.userDefinedCloudaicompanionProject == true) && it.isDefault == true
                }
            // The violation is only logged. The result is still EnterpriseOnboardingPending, with
            // a null tierId.
            if (enterpriseTier == null) {
              logger.error(
                  "CCPA onboarding protocol violation: enterprise tier must be present in allowed_tiers, trace ID: $traceId")
            }
            // Enterprise tier
            GiasUserTypeFetcher.Result.EnterpriseOnboardingPending(tierId = enterpriseTier?.id)
          }
        }
      } else {
        // Here both tiers are non-null, and paidTier uses GCP terms.
        if (response.cloudaicompanionProject == null) {
          logger.error(
              "CCPA onboarding protocol violation - cloudaicompanionProject must be set, trace ID: $traceId")
        }

        val validationError = response.projectValidationError
        // A project validation error keeps the user in onboarding, reporting the server message
        // together with the current tier id.
        if (validationError != null) {
          GiasUserTypeFetcher.Result.EnterpriseOnboardingPending(
              validationMsg = validationError.message, tierId = currentTier.id)
        } else {
          // Cache the project ID
          response.cloudaicompanionProject?.let {
            // Only a validated project is cached, so a project that failed validation is never
            // reused.
            InMemoryProjectIdCache.getInstance().set(authState.profileInfo.email, it)
          }

          // Enterprise user
          GiasUserTypeFetcher.Result.Enterprise(
              tierDetails =
                  GiasUserTypeFetcher.TierDetails(
                      id = currentTier.id,
                      displayName = paidTier.name,
                      upgradeMsg = paidTier.upgradeSubscriptionText))
        }
      }
    } catch (e: Exception) {
      // Only GoogleJsonResponseException exposes response headers. Every other exception logs the
      // trace id as "none".
      val googleError = (e as? GoogleJsonResponseException)
      val traceId = googleError?.headers?.let { TrackingEvent.getTraceId(it) } ?: "none"
      logger.warn("Failed to fetch product variant, trace ID: $traceId", e)
      return GiasUserTypeFetcher.Result.Unknown
    }
  }

  /**
   * True only when there is no current tier and every allowed tier needs a user-defined project or
   * GCP terms.
   */
  private fun isUnlicensedDasher(response: LoadCodeAssistResponse): Boolean {
    // Check if there is no current tier
    val noCurrentLicense = response.currentTier == null

    // check if all allowed tiers are user defined or require specified project
    // a simple filter will not work here as it will give a vacuously true value
    // if no allowed tiers are returned
    val allAllowedTiersRequireSpecifiedProject =
        !response.allowedTiers.isNullOrEmpty() &&
            response.allowedTiers.all {
              // A null flag counts as false. For example, allowedTiers [{usesGcpTos=true},
              // {userDefinedCloudaicompanionProject=null, usesGcpTos=null}] makes this false.
              it.userDefinedCloudaicompanionProject == true || it.usesGcpTos == true
            }

    return noCurrentLicense && allAllowedTiersRequireSpecifiedProject
  }
}
