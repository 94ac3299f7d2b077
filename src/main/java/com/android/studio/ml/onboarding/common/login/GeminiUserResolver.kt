package com.android.studio.ml.onboarding.common.login

import com.android.studio.ml.Authenticator.AuthState.Authorized
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher

/** Turns what the server tells about an account into the user's info, or what is still to decide. */
object GeminiUserResolver {
  sealed interface UserInfoState {
    data class Resolved(val userInfo: GeminiUserInfo) : UserInfoState

    /** A company account that must choose between the free tier and [enterpriseTierId]. */
    data class UndecidedDasher(val authState: Authorized, val enterpriseTierId: String?) : UserInfoState

    /** An enterprise account to onboard to [enterpriseTierId] with a cloud project. */
    data class EnterpriseOnboardingPending(val authState: Authorized, val enterpriseTierId: String?) : UserInfoState
  }

  /**
   * Resolves [authState]'s account (with [projectId] as its cloud project, if given). When the
   * server cannot tell, the account's kept info is used, if any; else null.
   */
  suspend fun resolveUser(
    authState: Authorized,
    studioBotFlags: StudioBotFlags,
    giasUserTypeFetcher: GiasUserTypeFetcher,
    metricsReporter: MetricsReporter,
    giasUserInfoPersister: GiasUserInfoPersister,
    projectId: String? = null,
  ): UserInfoState? =
    when (val result = giasUserTypeFetcher.fetchUserType(authState, projectId)) {
      is GiasUserTypeFetcher.Result.Consumer ->
        UserInfoState.Resolved(
          GeminiUserInfo.Consumer(
            authState,
            result.tierDetails.id ?: GeminiUserInfo.FREE_TIER_ID,
            result.tierDetails.displayName.orEmpty(),
            result.tierDetails.upgradeMsg,
          )
        )
      is GiasUserTypeFetcher.Result.Enterprise ->
        if (studioBotFlags.supportGiasEnterprise()) {
          UserInfoState.Resolved(
            GeminiUserInfo.Enterprise(authState, result.tierDetails.id.orEmpty(), result.tierDetails.displayName.orEmpty(), projectId)
          )
        } else {
          null
        }
      is GiasUserTypeFetcher.Result.DasherUserChoice -> UserInfoState.UndecidedDasher(authState, result.tierId)
      is GiasUserTypeFetcher.Result.EnterpriseOnboardingPending -> UserInfoState.EnterpriseOnboardingPending(authState, result.tierId)
      GiasUserTypeFetcher.Result.Unknown ->
        giasUserInfoPersister.getUserInfo(authState)?.let {
          metricsReporter.logConfigurationEvent(ConfigurationEvent(isFallbackTriggered = true))
          UserInfoState.Resolved(it)
        }
    }
}
