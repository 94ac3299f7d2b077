/*
 * Shows a tier badge that opens a lingering tooltip with the tier details: the badge again, a
 * plans link for consumer users, the user's upgrade-path markdown, and a quota panel for the
 * current chat model. TierBadgeTooltip sets up the badge and where the tooltip is placed, and
 * TierTooltipContent builds what the tooltip shows. TierTooltipContent reads the chat model
 * manager and quota controller singletons, collects their flows as Compose state, and picks the
 * quota bucket whose model id matches the current model's config id. Markdown link clicks go
 * through a TierUpgradeController tied to the composition's coroutine scope.
 */
package com.android.studio.ml.ui.compose.timeline

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ui.compose.timeline.TierBadge
import com.android.studio.ml.modelproviders.gemini.QuotaStatusPanel
import com.android.studio.ml.modelproviders.gemini.QuotaUiController
import com.android.studio.ml.util.TierUpgradeUrlUtils
import com.android.tools.adtui.compose.LingeringTooltip
import com.google.studiobot.ui.QuotaBucketUiState
import com.intellij.ide.BrowserUtil

import kotlinx.coroutines.flow.MutableStateFlow

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.ExternalLink

/**
 * A tier badge with a tooltip containing the tier details and a description.
 */
@Composable
fun TierBadgeTooltip(
  tierBannerText: String,
  userInfo: GeminiUserInfo?,
  modifier: Modifier = Modifier
) {
  // The tooltip is placed against the badge's top center and raised 8 dp, so it opens above the
  // badge.
  LingeringTooltip(
    content = { TierTooltipContent(tierBannerText, userInfo) },
    placement = TooltipPlacement.ComponentRect(
      anchor = Alignment.TopCenter,
      alignment = Alignment.TopCenter,
      offset = DpOffset(0.dp, (-8).dp)
    ),
    anchor = {
      TierBadge(
        tierName = tierBannerText,
        isFreeTier = GeminiUserInfo.isFreeTier(userInfo),
        modifier = modifier
      )
    }
  )
}

@VisibleForTesting
@Composable
fun TierTooltipContent(
  tierBannerText: String,
  userInfo: GeminiUserInfo?,
) {
  val coroutineScope = rememberCoroutineScope()
  // Keying on the scope rebuilds the controller only if the scope changes. The scope ends when
  // this content leaves composition, so work the controller launches on it ends too.
  val tierUpgradeController = remember(coroutineScope) {
    TierUpgradeController(coroutineScope)
  }

  // Remembered so the singleton lookups run once per composition, not on every recomposition.
  val chatModelManager = remember { ChatModelManager.getInstance() }
  val currentModel by chatModelManager.currentChatModel.collectAsState()
  val quotaUiController = remember { QuotaUiController.getInstance() }

  // The quota controller can be null. In that case a remembered empty-list flow is collected
  // instead, so buckets is empty, no bucket matches, and the quota section stays hidden.
  val buckets by (quotaUiController?.quotaBuckets ?: remember {
    MutableStateFlow(emptyList<QuotaBucketUiState>())
  }).collectAsState()

  // Find the bucket that matches the current model config ID.
  val displayedBucket = remember(buckets, currentModel) {
    // With no current model, configId is null, and only a bucket whose modelId is null would
    // match. If buckets have modelIds y and x and the config id is x, the second one is shown.
    val configId = currentModel?.config()?.id
    buckets.firstOrNull { it.modelId == configId }
  }

  Column(
    modifier = Modifier.widthIn(max = 300.dp).padding(10.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.Start
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      TierBadge(
        tierName = tierBannerText,
        isFreeTier = GeminiUserInfo.isFreeTier(userInfo),
        modifier = Modifier.testTag("tier_banner"),
      )
      // Only consumer users get the plans link. The weighted spacer pushes it to the row's right
      // edge.
      if (GeminiUserInfo.isConsumer(userInfo)) {
        Spacer(modifier = Modifier.weight(1f))
        // The email comes only from a Consumer profile. It is null if any step of that chain is
        // missing.
        val googleOneLink = TierUpgradeUrlUtils.createGoogleOneUrl(
          baseUrl = StudioGeminiBundle.message("studio.bot.google.one.see.available.plans.link"),
          email = (userInfo as? GeminiUserInfo.Consumer)?.authorizedUser?.profileInfo?.email,
          source = UserTierUpgradeEvent.UpgradeFlow.TIER_CHIP,
        )
        ExternalLink(StudioGeminiBundle.message("studio.bot.google.one.see.available.plans.header")) {
          BrowserUtil.browse(googleOneLink)
        }
      }
    }
    Divider(
      Orientation.Horizontal,
      modifier = Modifier.fillMaxWidth(),
      color = JewelTheme.globalColors.borders.normal
    )
    // A null user or upgrade path renders empty markdown. Clicked URLs are passed on with the
    // TIER_CHIP source and the user's email.
    Markdown(
      markdown = userInfo?.upgradePath ?: "",
      modifier = Modifier.testTag("tier_description"),
      onUrlClick = { url ->
        tierUpgradeController.onUpgradeLinkClick(
          UserTierUpgradeEvent.UpgradeFlow.TIER_CHIP,
          userInfo?.authorizedUser?.profileInfo?.email,
          url
        )
      }
    )

    // The second divider and the quota panel appear only when a bucket matches the current model.
    // Only that one bucket is passed to the panel.
    if (displayedBucket != null) {
      Divider(
        Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = JewelTheme.globalColors.borders.normal
      )
      QuotaStatusPanel(buckets = listOf(displayedBucket))
    }
  }
}
