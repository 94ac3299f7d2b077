package com.android.studio.ml.onboarding.common

import com.android.studio.ml.Authenticator

/** Tells what kind of user an account is (consumer, enterprise, ...) from the code-assist server. */
interface GiasUserTypeFetcher {
  suspend fun fetchUserType(authState: Authenticator.AuthState.Authorized, projectId: String?): Result

  /** A tier: its id, the name shown and the text telling how to upgrade. */
  data class TierDetails(val id: String?, val displayName: String?, val upgradeMsg: String?)

  sealed interface Result {
    /** A consumer account, on a paid or the free tier. */
    data class Consumer(val tierDetails: TierDetails, val isPaidTier: Boolean) : Result

    /** A company account without a licence, which may choose the free tier or an enterprise one ([tierId]). */
    data class DasherUserChoice(val tierId: String?) : Result

    /** An enterprise account still to be onboarded with a cloud project. */
    data class EnterpriseOnboardingPending(val validationMsg: String? = null, val tierId: String? = null) : Result

    data class Enterprise(val tierDetails: TierDetails) : Result

    /** The server could not tell. */
    object Unknown : Result
  }
}
