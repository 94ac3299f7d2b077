package com.android.studio.ml.onboarding.common.v2

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.UserTierUpgradeEvent.UpgradeFlow
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.StateFlow

/** Onboards the signed-in account to the first-party models (consumer or enterprise) and tells its state. */
interface StudioModelsOnboardingController {
  val sessionState: StateFlow<GeminiUserSessionState>

  /** The user's info while the session is complete. */
  val activeUserInfo: StateFlow<GeminiUserInfo?>

  suspend fun refreshUserInfo(upgradeFlow: UpgradeFlow)

  fun completeConsumerOnboarding(userInfo: GeminiUserInfo.Consumer, isDasher: Boolean)

  suspend fun completeEnterpriseOnboarding(userInfoState: GeminiUserResolver.UserInfoState)

  fun completeFreeDasherOnboarding(userInfoState: GeminiUserResolver.UserInfoState.UndecidedDasher)

  fun shouldShowPrivacyBanner(email: String, providerClass: String?): StateFlow<Boolean>

  fun dismissPrivacyBanner(email: String)

  companion object {
    @JvmStatic fun getInstance(): StudioModelsOnboardingController = service()
  }
}
