package com.android.studio.ml

/** The signed-in user's tier, as the account service resolved it. */
sealed class GeminiUserInfo {
  abstract val tierId: String
  abstract val tierName: String
  abstract val upgradePath: String?
  abstract val authorizedUser: Authenticator.AuthState.Authorized

  /** A consumer account; free tier unless paid. */
  class Consumer(
    override val authorizedUser: Authenticator.AuthState.Authorized,
    override val tierId: String,
    override val tierName: String,
    val tierDescription: String?,
    val isFallback: Boolean = false,
  ) : GeminiUserInfo() {
    override val upgradePath: String? get() = tierDescription
  }

  /** An enterprise account, onboarded with a cloud project. */
  class Enterprise(
    override val authorizedUser: Authenticator.AuthState.Authorized,
    override val tierId: String,
    override val tierName: String,
    val projectId: String? = null,
  ) : GeminiUserInfo() {
    override val upgradePath: String? get() = null
  }

  companion object {
    const val FREE_TIER_ID = "free-tier"

    fun isConsumer(userInfo: GeminiUserInfo?): Boolean = userInfo is Consumer

    fun isEnterprise(userInfo: GeminiUserInfo?): Boolean = userInfo is Enterprise

    fun isFreeTier(userInfo: GeminiUserInfo?): Boolean = userInfo is Consumer && userInfo.tierId == FREE_TIER_ID
  }
}

/** The user info a [GeminiUserInfoProvider] provides. */
typealias UserInfo = GeminiUserInfo
