package com.android.studio.ml.ui.compose.timeline

import com.android.studio.ml.UserTierUpgradeEvent.UpgradeFlow
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope

/** Follows the user's tier: an upgrade link opened (from settings or the tier chip) is followed by a refresh. */
@Service(Service.Level.APP)
class UserTierStatusService(coroutineScope: CoroutineScope) {
  private val controller = TierUpgradeController(coroutineScope)

  fun onUpgradeClick(upgradeFlow: UpgradeFlow, url: String) =
    controller.onUpgradeLinkClick(upgradeFlow, com.android.studio.ml.Authenticator.current().loggedInUser?.email, url)

  companion object {
    @JvmStatic fun getInstance(): UserTierStatusService = service()
  }
}
