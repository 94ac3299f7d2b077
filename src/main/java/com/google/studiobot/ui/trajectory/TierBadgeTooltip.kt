/*
 * Draws the tier name as a rounded chip with a tooltip. The tooltip holds optional explanatory
 * text and an Upgrade link, and the link sends the URL in a TierBadge event instead of opening it
 * here.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.ui.TierBadgeEvent
import com.google.studiobot.ui.TierBadgeUiState
import com.google.studiobot.ui.TrajectoryEvent
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

/** The user's tier as a small badge; its tooltip tells more and offers the upgrade page. Nothing without a tier. */
@Composable
fun TierBadgeTooltip(state: TierBadgeUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  // A null tier name returns early, so neither the chip nor the tooltip is composed.
  val tier = state.tierName ?: return
  Tooltip(
    tooltip = {
      Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        state.tooltipText?.let { Text(it) }
        // Without an upgrade URL the link is left out. With neither text nor a URL, the tooltip is
        // an empty column.
        state.upgradeUrl?.let { url -> Link("Upgrade", onClick = { onEvent(TrajectoryEvent.TierBadge(TierBadgeEvent.UpgradeClick(url))) }) }
      }
    },
    modifier = modifier,
  ) {
    Text(
      tier,
      modifier =
        Modifier.background(StudioBotComposeUi.Timeline.QueryBox.chipColor, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
    )
  }
}
