package com.android.studio.ml.ui.compose.timeline

import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.UserTierUpgradeEvent.UpgradeFlow
import com.android.studio.ml.util.TierUpgradeUrlUtils
import com.intellij.ide.BrowserUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Opens an upgrade link for the user's account and reads the user's tier again afterwards. */
class TierUpgradeController(private val coroutineScope: CoroutineScope) {
  fun onUpgradeLinkClick(upgradeFlow: UpgradeFlow, email: String?, url: String) {
    BrowserUtil.browse(TierUpgradeUrlUtils.createGoogleOneUrl(url, email, upgradeFlow))
    coroutineScope.launch { GeminiUserInfoProvider.current().refreshUserInfo(upgradeFlow) }
  }
}
