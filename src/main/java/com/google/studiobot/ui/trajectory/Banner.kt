/*
 * Renders one banner from its UI state as an information banner whose text column holds the
 * optional Markdown body and a row of links. Every link only forwards a banner event, wrapped in a
 * TrajectoryEvent, to onEvent and carries the banner's id, so the handler can tell banners apart.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.BannerEvent
import com.google.studiobot.ui.BannerUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.components.markdown.StudioBotMarkdown
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.Link

/** A banner above the query box: its text and its actions as links (and Dismiss when it can be dismissed). */
@Composable
fun Banner(banner: BannerUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  InlineInformationBanner(
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        banner.markdown?.let { StudioBotMarkdown(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
          // Actions keep their list order. An empty list leaves only the Dismiss link, or an empty
          // row when the banner cannot be dismissed.
          banner.actions.forEach { action ->
            Link(action.label, onClick = { onEvent(TrajectoryEvent.Banner(BannerEvent.ActionClicked(banner.id, action.id))) })
          }
          if (banner.isDismissible) Link("Dismiss", onClick = { onEvent(TrajectoryEvent.Banner(BannerEvent.Dismissed(banner.id))) })
        }
      }
    },
    modifier = modifier,
  )
}
