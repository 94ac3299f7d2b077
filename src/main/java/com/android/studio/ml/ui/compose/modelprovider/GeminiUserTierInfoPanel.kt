/*
 * Renders the Gemini plan section of settings from the user info that the current
 * GeminiUserInfoProvider streams in as Compose state. The tier classification helpers in
 * GeminiUserInfo decide the panel height, whether the plans link appears and how the badge is
 * styled. A refresh link asks the provider to reload from the server inside the composition's
 * coroutine scope, replacing itself with a spinner until that call ends. By default, link clicks
 * in the description are reported as settings-flow upgrade clicks.
 */
package com.android.studio.ml.ui.compose.modelprovider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.UserTierUpgradeEvent.UpgradeFlow
import com.android.studio.ml.bot.ui.compose.timeline.TierBadge
import com.android.studio.ml.ui.compose.timeline.UserTierStatusService
import com.android.studio.ml.util.TierUpgradeUrlUtils
import com.intellij.ide.BrowserUtil

import kotlinx.coroutines.launch

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.ExternalLink
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

/**
 * A Compose panel that displays Gemini-specific user tier information.
 *
 * Shows the "plans and quotas" header (with a link to available plans for consumer users), the
 * current tier badge, a refresh link or spinner, and a markdown description. Nothing is shown
 * while the user has no tier name.
 *
 * @param modifier Modifier applied to the panel.
 * @param onUrlClick Callback for markdown link clicks.
 */
@Composable
fun GeminiUserTierInfoPanel(
  modifier: Modifier = Modifier,
  onUrlClick: (String) -> Unit = {
    UserTierStatusService.getInstance()
      .onUpgradeClick(UpgradeFlow.SETTINGS, it)
  },
) {
  // The initial value of null means the first composition draws nothing until the flow emits; each
  // later emission recomposes the panel with the new tier.
  val userInfo by GeminiUserInfoProvider.current().userInfo.collectAsState(null)

  // Kept across recompositions; while true the refresh link is not composed at all, so a second
  // refresh cannot start until the first one ends.
  var isRefreshing by remember { mutableStateOf(false) }
  // This scope is cancelled when the panel leaves composition, which also cancels an in-flight
  // refresh; the finally block below still resets the flag.
  val coroutineScope = rememberCoroutineScope()
  val tierName = userInfo?.tierName
  // A missing upgrade path becomes an empty string, so the Markdown below still gets text and
  // renders nothing visible.
  val tierDescription = userInfo?.upgradePath ?: ""

  // A null tier name skips the whole Column, so the panel takes no space at all.
  tierName?.let {
    // The checks run in order, so a user who is both enterprise and free tier gets 125.dp; users
    // matching neither get 150.dp.
    val height: Dp =
      when {
        GeminiUserInfo.isEnterprise(userInfo) -> 125.dp
        GeminiUserInfo.isFreeTier(userInfo) -> 200.dp
        else -> 150.dp
      }
    Column(
      modifier = modifier.fillMaxWidth().height(height),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // Header row: Plans and quotas
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          StudioGeminiBundle.message("sml.gemini.user.info.plan.and.quotas.title"),
          modifier = Modifier.testTag("panel_header"),
          style = JewelTheme.typography.h4TextStyle,
        )

        // Weight 1f makes the divider fill whatever width the title and the optional plans link
        // leave over.
        Divider(Orientation.Horizontal, modifier = Modifier.weight(1f))
        if (GeminiUserInfo.isConsumer(userInfo)) {
          // Rebuilt on every recomposition; the email is null when the user has no authorized
          // profile.
          val availablePlansLink =
            TierUpgradeUrlUtils
              .createGoogleOneUrl(
                StudioGeminiBundle.message("studio.bot.google.one.see.available.plans.link"),
                userInfo?.authorizedUser?.profileInfo?.email,
                UpgradeFlow.SETTINGS,
              )

          ExternalLink(
            StudioGeminiBundle.message("studio.bot.google.one.see.available.plans.header"),
            onClick = { BrowserUtil.browse(availablePlansLink) },
          )
        }
      }

      // Row for the current plan
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        Text(
          StudioGeminiBundle.message("sml.gemini.user.info.current.plan.label"),
          modifier = Modifier.padding(end = 8.dp),
        )
        // Free-tier status is passed apart from the name so the badge can style itself without
        // parsing tierName.
        TierBadge(
          tierName = tierName,
          isFreeTier = GeminiUserInfo.isFreeTier(userInfo),
          modifier = Modifier.testTag("tier_banner"),
        )
        // Takes the leftover width so the refresh control sits at the row's right edge.
        Spacer(Modifier.weight(1f))

        // Refresh button or spinner
        if (isRefreshing) {
          CircularProgressIndicator(modifier = Modifier.testTag("refresh_progress"))
        } else {
          Link(
            StudioGeminiBundle.message("sml.gemini.user.info.refresh"),
            onClick = {
              coroutineScope.launch {
                // Set inside the coroutine, and reset in finally, so the spinner also clears when
                // the refresh throws or is cancelled.
                isRefreshing = true
                try {
                  // Refresh user info from server
                  GeminiUserInfoProvider.current().refreshUserInfo(UpgradeFlow.SETTINGS)
                } finally {
                  isRefreshing = false
                }
              }
            },
          )
        }
      }

      // Tier-specific description
      Markdown(
        tierDescription,
        modifier = Modifier.testTag("tier_description"),
        onUrlClick = { url -> onUrlClick(url) },
      )
    }
  }
}
