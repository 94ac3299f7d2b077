package com.google.studiobot.ui.tools

import androidx.compose.runtime.Composable
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.trajectory.TimelineItemRenderer
import icons.SmlIconsCompose

/** A sub-agent's run: its own timeline inside the card. */
@Composable
fun SubAgent(uiState: CustomToolUiState.SubAgent, toolPresenterStore: ToolPresenterStore, onEvent: (TrajectoryEvent) -> Unit) {
  ToolCard(SmlIconsCompose.ToolCalls.generic, uiState.title) {
    uiState.items.forEach { item -> TimelineItemRenderer(item, toolPresenterStore, onEvent) }
  }
}
