/*
 * Tracks the signed-in user's model onboarding as a session state flow and drives it from
 * authentication changes. Each auth emission resets the session to Resolving and resolves the
 * user's info. It then tries automatic onboarding for consumers and pending enterprise users, and
 * maps the result to Complete or Incomplete. A separate scan over the same auth flow clears
 * persisted info when a profile disappears. Explicit completion calls set the per-user onboarding
 * flag, persist the user info and publish Complete directly.
 */
package com.android.studio.ml.onboarding.common.v2

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.Authenticator.AuthState.Authorized
import com.android.studio.ml.Authenticator.AuthState.HasProfileInfo
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.UserTierUpgradeEvent.UpgradeFlow
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.combineStateIn
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotUserSettings
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcherImpl
import com.android.studio.ml.onboarding.common.OnboardingCommonBundle
import com.android.studio.ml.onboarding.common.cloud.GcpSelectionManager
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver.UserInfoState.UndecidedDasher
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch

/**
 * Every dependency is a supplier invoked at each use rather than captured once; the secondary
 * constructor below wires them to platform lookups.
 */
@Service(Service.Level.APP)
internal class StudioModelsOnboardingControllerImpl(
  private val coroutineScope: CoroutineScope,
  private val authenticator: () -> Authenticator,
  private val appSettings: () -> StudioBotAppSettings,
  private val userSettings: () -> StudioBotUserSettings,
  private val persister: () -> GiasUserInfoPersister,
  private val giasUserTypeFetcher: () -> GiasUserTypeFetcher,
  private val studioBotFlags: () -> StudioBotFlags,
  private val metricsReporter: () -> MetricsReporter,
  private val gcpSelectionManager: () -> GcpSelectionManager,
  private val aiPluginSettingsProvider: () -> AiPluginSettingsProvider,
) : StudioModelsOnboardingController {

  /**
   * Stays Resolving until the first auth emission has been processed by the collector in init.
   */
  override val sessionState = MutableStateFlow<GeminiUserSessionState>(GeminiUserSessionState.Resolving)
  /**
   * Non-null only while the session is Complete, so Resolving and every Incomplete reason read as
   * null; Eagerly keeps value current even with no collectors.
   */
  override val activeUserInfo: StateFlow<GeminiUserInfo?> = sessionState.mapStateIn(coroutineScope, SharingStarted.Eagerly) {
    (it as? GeminiUserSessionState.Complete)?.userInfo
  }

  /**
   * Constructor used by the platform to create the service.
   */
  @Suppress("UNUSED")
  constructor(coroutineScope: CoroutineScope) : this(
    coroutineScope = coroutineScope,
    authenticator = { Authenticator.current() },
    appSettings = { StudioBotAppSettings.getInstance() },
    userSettings = { StudioBotUserSettings.getInstance() },
    persister = { GiasUserInfoPersister.getInstance() },
    giasUserTypeFetcher = { GiasUserTypeFetcherImpl() },
    studioBotFlags = { StudioBotFlags.getInstance() },
    metricsReporter = { MetricsReporter.getInstance() },
    gcpSelectionManager = { GcpSelectionManager.getInstance() },
    aiPluginSettingsProvider = { service<AiPluginSettingsProvider>() },
  )

  init {
    logger.info("StudioModelsOnboardingControllerImpl initialized")
    // The scan carries the previous auth state, seeded with Initializing, and acts only on a
    // HasProfileInfo to non-HasProfileInfo transition. For example, Authorized(a@x) followed by a
    // signed-out state clears a@x's persisted info, while a direct switch between two profiled
    // states clears nothing.
    authenticator().authenticationState
      .scan(Authenticator.AuthState.Initializing as AuthState) { previous, current ->
        if (previous is HasProfileInfo && current !is HasProfileInfo) {
          logger.info("User logged out; clearing persisted info for ${previous.profileInfo.email}")
          persister().clearUserInfo(previous.profileInfo.email)
        }
        current
      }
      .launchIn(coroutineScope)

    coroutineScope.launch {
      // collectLatest cancels the block still running for an older auth state when a new one
      // arrives, so an outdated resolution is abandoned at its next suspension point.
      authenticator().authenticationState.collectLatest { authState ->
        logger.info("Auth state changed: $authState")
        // Publishing Resolving first makes activeUserInfo null while the new state is being
        // resolved.
        sessionState.value = GeminiUserSessionState.Resolving

        if (authState !is Authorized) {
          sessionState.value = GeminiUserSessionState.Incomplete(
            GeminiUserSessionState.IncompleteReason.Unauthorized
          )
          return@collectLatest
        }

        // The order matters: resolve, then possibly auto-onboard, which may re-resolve, and only
        // then map the final state into the session.
        val userInfoState = getUserInfoState(authState)
        val resolvedUserInfoState = checkAndOnboardAutomatically(authState, userInfoState)
        updateSessionState(resolvedUserInfoState)
      }
    }
  }

  /**
   * Refreshes the authorized user state and logs a tier upgrade analytics event.
   *
   * @param upgradeFlow the UI context in which the refresh was triggered
   */
  override suspend fun refreshUserInfo(upgradeFlow: UpgradeFlow) {
    logger.info("Refreshing user info: $upgradeFlow")
    // The old tier is captured before updateSessionState replaces the session. Unlike the
    // auth-driven path, this refresh skips automatic onboarding.
    val oldTier = activeUserInfo.value
    val userInfoState = getUserInfoState(authenticator().authenticationState.value)
    updateSessionState(userInfoState)

    // A state that is not Resolved is reported with a null current tier, which becomes an empty
    // tier name.
    logUserTierUpgradeAnalytics(
      previousUserInfoState = oldTier,
      currentTierInfoState = (userInfoState as? GeminiUserResolver.UserInfoState.Resolved)?.userInfo,
      upgradeFlow = upgradeFlow,
    )
  }

  /**
   * Completes the consumer onboarding flow.
   */
  override fun completeConsumerOnboarding(userInfo: GeminiUserInfo.Consumer, isDasher: Boolean) {
    // The configuration event is logged before the per-user flag is set, the info is persisted and
    // the session becomes Complete.
    metricsReporter().logConfigurationEvent(
      ConfigurationEvent(
        isGiasUserOnboarded = true,
        giasUserTierId = userInfo.tierId,
        giasUserTierName = userInfo.tierName,
        isGiasConsumer = true,
        isGiasDasherOnboarded = isDasher,
      )
    )
    val email = userInfo.authorizedUser.profileInfo.email
    userSettings().setIsOnboardingCompleted(email, true)
    persister().storeUserInfo(userInfo)
    sessionState.value = GeminiUserSessionState.Complete(userInfo)
    logger.info("Finished consumer onboarding for $email")
  }

  /**
   * Completes the enterprise onboarding flow for a given user.
   */
  override suspend fun completeEnterpriseOnboarding(userInfoState: GeminiUserResolver.UserInfoState) {
    // Resolving is published up front so activeUserInfo reads null while re-resolution may
    // suspend.
    sessionState.value = GeminiUserSessionState.Resolving

    // The given state is used if it is Resolved; otherwise the state is resolved again from the
    // current auth state. A non-Authorized auth state yields null here.
    val resolvedUserInfoState = userInfoState as? GeminiUserResolver.UserInfoState.Resolved
      ?: getUserInfoState(authenticator().authenticationState.value) as? GeminiUserResolver.UserInfoState.Resolved

    val finalUserInfoState = resolvedUserInfoState

    if (finalUserInfoState == null || finalUserInfoState.userInfo == null) {
      logger.warn("Failed to resolve user state during enterprise onboarding completion.")
      // Falls back to mapping the original state, which ends as Incomplete with
      // OnboardingIncomplete, since no onboarding flag has been set.
      updateSessionState(userInfoState)
      return
    }

    val resolvedUser = finalUserInfoState.userInfo

    metricsReporter().logConfigurationEvent(
      ConfigurationEvent(
        isGiasUserOnboarded = true,
        giasUserTierId = resolvedUser.tierId,
        giasUserTierName = resolvedUser.tierName,
        isGiasEnterprise = true,
        isGiasDasherOnboarded = userInfoState is UndecidedDasher,
      )
    )

    val email = resolvedUser.authorizedUser.profileInfo.email
    userSettings().setIsOnboardingCompleted(email, true)
    persister().storeUserInfo(resolvedUser)
    sessionState.value = GeminiUserSessionState.Complete(resolvedUser)
    logger.info("Finished enterprise onboarding for $email")
  }

  override fun completeFreeDasherOnboarding(userInfoState: UndecidedDasher) {
    logger.info("Completing free tier onboarding for Dasher user: ${userInfoState.authState.profileInfo.email}")
    // The free-tier consumer info is built from the Dasher auth state with isFallback false. It is
    // routed through consumer completion with isDasher true, so metrics record a Dasher
    // onboarding.
    val resolvedUserInfo = GeminiUserInfo.Consumer(
      authorizedUser = userInfoState.authState,
      tierId = "free-tier",
      tierName = OnboardingCommonBundle.message("sml.gias.tier.free.display.name"),
      tierDescription = OnboardingCommonBundle.message("sml.gias.tier.free.upgrade.message"),
      isFallback = false,
    )
    completeConsumerOnboarding(resolvedUserInfo, isDasher = true)
  }

  /**
   * Each call creates a new combined StateFlow in the service scope. It is true only when the
   * session is Complete, the given email's onboarding flag is set and its banner is undismissed.
   * The provider class must also match the tier: consumer needs "AICode", enterprise needs
   * "Gemini", and a null providerClass gives false. The email's settings are read independently of
   * the session user.
   */
  override fun shouldShowPrivacyBanner(
    email: String, providerClass: String?
  ): StateFlow<Boolean> = combineStateIn(
    coroutineScope,
    sessionState, userSettings().getSettingsFlow(email))
  { sessionState, userSettings ->
    if (sessionState !is GeminiUserSessionState.Complete) {
      false
    } else if (userSettings.isOnboardingCompleted && !userSettings.isPrivacyBannerDismissed) {
      val userInfo = sessionState.userInfo
      if (GeminiUserInfo.isConsumer(userInfo)) providerClass == AICODE_PROVIDER_CLASS
      else if (GeminiUserInfo.isEnterprise(userInfo)) providerClass == CCPA_PROVIDER_CLASS
      else false
    } else false
  }

  override fun dismissPrivacyBanner(email: String) {
    // The flag is stored per email, so banner flows built for that email then emit false.
    userSettings().setIsPrivacyBannerDismissed(email, true)
  }

  /* --- internals ---- */

  internal fun updateSessionState(userInfoState: GeminiUserResolver.UserInfoState?) {
    // Resolved with onboarding complete becomes Complete, and the info is persisted only when
    // enterprise support is flagged on. Any other non-null state becomes Incomplete with that
    // state attached, and null becomes Unauthorized.
    val previousSessionState = sessionState.value
    sessionState.value = if (
      userInfoState is GeminiUserResolver.UserInfoState.Resolved &&
      isOnboardingComplete(userInfoState)
    ) {
      val userInfo = userInfoState.userInfo
      if (studioBotFlags().supportGiasEnterprise()) {
        persister().storeUserInfo(userInfo)
      }
      GeminiUserSessionState.Complete(userInfo)
    } else if (userInfoState != null) {
      GeminiUserSessionState.Incomplete(
        GeminiUserSessionState.IncompleteReason.OnboardingIncomplete(userInfoState)
      )
    } else {
      GeminiUserSessionState.Incomplete(GeminiUserSessionState.IncompleteReason.Unauthorized)
    }
    logger.info("User session state changed from $previousSessionState to ${sessionState.value}")
  }

  private fun isOnboardingComplete(userInfoState: GeminiUserResolver.UserInfoState?): Boolean {
    val userInfo = (userInfoState as? GeminiUserResolver.UserInfoState.Resolved)?.userInfo ?: return false
    val email = userInfo.authorizedUser.profileInfo.email
    // The app-wide flag marks every resolved user as onboarded regardless of the per-user setting.
    return userSettings().isOnboardingCompleted(email) || appSettings().isOnboardingCompleted.value
  }

  /**
   * Completes onboarding automatically for consumer users whose onboarding is not complete,
   * and for pending enterprise users when all prerequisites for onboarding are met.
   */
  internal suspend fun checkAndOnboardAutomatically(
    auth: Authorized,
    userInfoState: GeminiUserResolver.UserInfoState?,
  ): GeminiUserResolver.UserInfoState? {
    if (userInfoState is GeminiUserResolver.UserInfoState.Resolved) {
      val userInfo = userInfoState.userInfo
      // A consumer who has not completed onboarding is completed here and the session is set
      // Complete. The caller's updateSessionState then sets Complete again, because the per-user
      // flag is now stored.
      if (userInfo is GeminiUserInfo.Consumer && !isOnboardingComplete(userInfoState)) {
        metricsReporter().logConfigurationEvent(ConfigurationEvent(isFallbackTriggered = true))
        // Auto complete onboarding for consumer users.
        completeConsumerOnboarding(userInfo, isDasher = false)
      }
      return userInfoState
    } else if (userInfoState is GeminiUserResolver.UserInfoState.EnterpriseOnboardingPending) {
      // Attempt automatic enterprise onboarding if pre-requisites are met.
      val email = userInfoState.authState.profileInfo.email
      // This reads the current value of the settings flow rather than calling
      // isOnboardingCompleted(email), with the app-wide flag as an alternative.
      val isOnboarded = userSettings().getSettingsFlow(email).value.isOnboardingCompleted || appSettings().isOnboardingCompleted.value
      val gcpProjectId = aiPluginSettingsProvider().caicProjectSettingState.value

      // Both conditions must hold: a null or blank project id such as "" skips setup even for an
      // onboarded user.
      if (isOnboarded && !gcpProjectId.isNullOrBlank()) {
        val result = gcpSelectionManager().setupProject(userInfoState, gcpProjectId)
        if (result is GcpSelectionManager.SetupResult.Success) {
          logger.info("Automatic enterprise onboarding successful for $email")
          // Re-resolve state after automatic setup
          return getUserInfoState(auth)
        } else {
          logger.warn("Automatic enterprise onboarding failed for $email")
        }
      }
      // On failure or unmet prerequisites the pending state is returned unchanged, which
      // updateSessionState maps to Incomplete.
      return userInfoState
    } else {
      return userInfoState
    }
  }

  /**
   * Tier names come from GeminiUserInfo, and a null on either side is reported as an empty string.
   */
  private fun logUserTierUpgradeAnalytics(
    previousUserInfoState: GeminiUserInfo?,
    currentTierInfoState: GeminiUserInfo?,
    upgradeFlow: UpgradeFlow,
  ) {
    // Missing user info is reported as an empty tier name.
    metricsReporter().logUserTierUpgradeEvent(
      UserTierUpgradeEvent(
        previousDisplayTierType = previousUserInfoState?.tierName ?: "",
        currentDisplayTierType = currentTierInfoState?.tierName ?: "",
        upgradeFlow = upgradeFlow,
      )
    )
  }

  /**
   * Any non-Authorized state yields null without calling the resolver, and updateSessionState maps
   * that null to Unauthorized.
   */
  internal suspend fun getUserInfoState(authState: AuthState): GeminiUserResolver.UserInfoState? =
    if (authState !is Authorized) null
    else GeminiUserResolver.resolveUser(
      authState = authState, studioBotFlags = studioBotFlags(),
      giasUserTypeFetcher = giasUserTypeFetcher(),
      metricsReporter = metricsReporter(),
      giasUserInfoPersister = persister(),
    )

  /**
   * The provider class constants are the values shouldShowPrivacyBanner compares providerClass
   * against.
   */
  internal companion object {
    val logger = thisLogger()
    const val AICODE_PROVIDER_CLASS = "AICode"
    const val CCPA_PROVIDER_CLASS = "Gemini"
  }
}
