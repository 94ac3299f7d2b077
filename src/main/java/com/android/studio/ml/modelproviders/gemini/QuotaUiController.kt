package com.android.studio.ml.modelproviders.gemini

import com.android.studio.ml.UserTierUpgradeEvent
import com.google.studiobot.ui.QuotaBucketUiState
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.StateFlow

/** The user's quota as the quota panel shows it, for the kind of account it handles. */
interface QuotaUiController {
  val quotaBuckets: StateFlow<List<QuotaBucketUiState>>

  /** What to tell a user who ran out of (isError) or is low on quota, from where ([upgradeFlow]) the tier is shown. */
  fun getUpgradeState(isError: Boolean, upgradeFlow: UserTierUpgradeEvent.UpgradeFlow): QuotaUpgradeState

  /** Whether this controller knows the quota of the signed-in user's account. */
  fun canHandle(): Boolean

  companion object {
    val EP_NAME = ExtensionPointName.create<QuotaUiController>("com.android.sml.quotaUiController")

    /** The controller for the signed-in user, or null when none handles the account. */
    @JvmStatic fun getInstance(): QuotaUiController? = EP_NAME.extensionList.firstOrNull { it.canHandle() }
  }
}
