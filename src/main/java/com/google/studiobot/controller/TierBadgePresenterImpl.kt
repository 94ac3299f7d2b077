/*
 * Combines the selected model with the current user info flow. A missing model or missing user
 * info gives a default badge. Otherwise the badge carries the tier name and the upgrade path as
 * its tooltip, plus a plans link for consumer accounts only. An upgrade click passes the URL and,
 * for consumers, the account email to a TierUpgradeController tagged with the tier-chip upgrade
 * flow.
 */
package com.google.studiobot.controller

import com.android.studio.ml.ChatModelProviderCoroutineScopeService
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.UserTierUpgradeEvent.UpgradeFlow
import com.android.studio.ml.ui.compose.timeline.TierUpgradeController
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.TierBadgeUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/**
 * The signed-in user's tier beside the selected model, as the V1 tier chip shows it: the tier's name, its
 * description, and for consumer accounts the page of plans to upgrade to.
 */
class TierBadgePresenterImpl : TierBadgePresenter {
  /**
   * Emits again whenever either the model or the user info changes.
   */
  override fun state(scope: CoroutineScope, selectedModel: StateFlow<ModelApi?>): Flow<TierBadgeUiState> =
    combine(selectedModel, GeminiUserInfoProvider.current().userInfo) { model, userInfo ->
      if (model == null || userInfo == null) TierBadgeUiState()
      else
        TierBadgeUiState(
          tierName = userInfo.tierName,
          tooltipText = userInfo.upgradePath,
          upgradeUrl = StudioGeminiBundle.message("studio.bot.google.one.see.available.plans.link").takeIf { GeminiUserInfo.isConsumer(userInfo) },
        )
    }

  override fun onUpgradeClick(url: String) {
    // Null for a non-consumer account, or when the user info, authorized user or profile is
    // missing.
    val email = (GeminiUserInfoProvider.current().userInfo.value as? GeminiUserInfo.Consumer)?.authorizedUser?.profileInfo?.email
    // A new controller is made per click, on ChatModelProviderCoroutineScopeService's coroutine
    // scope rather than a caller's scope.
    TierUpgradeController(ChatModelProviderCoroutineScopeService.getInstance().coroutineScope).onUpgradeLinkClick(UpgradeFlow.TIER_CHIP, email, url)
  }
}
