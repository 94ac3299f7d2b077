package com.android.studio.ml.onboarding.common.v2

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver

/** Where the signed-in user's session stands: being resolved, ready with the user's info, or not yet. */
sealed interface GeminiUserSessionState {
  object Resolving : GeminiUserSessionState

  data class Complete(val userInfo: GeminiUserInfo) : GeminiUserSessionState

  data class Incomplete(val reason: IncompleteReason) : GeminiUserSessionState

  sealed interface IncompleteReason {
    /** Nobody is signed in. */
    object Unauthorized : IncompleteReason

    /** The account is known, but its onboarding is not done. */
    data class OnboardingIncomplete(val rawUserInfoState: GeminiUserResolver.UserInfoState) : IncompleteReason
  }
}
