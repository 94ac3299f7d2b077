package com.google.studiobot.ui.tools

import androidx.compose.runtime.Composable
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.trajectory.TimelineItemRenderer
import icons.SmlIconsCompose

/** A sub-agent's run: its own timeline inside the card. */
@Composable
fun SubAgent(uiState: CustomToolUiState.SubAgent, toolPresenterStore: ToolPresenterStore, onEvent: (TrajectoryEvent) -> Unit) {
  // Open while one of its steps waits for the user (a choice the sub-agent asks for), so that the request shows.
  val waiting = uiState.items.any { (it as? TimelineItemUiState.ToolCall)?.status == StepStatus.WAITING_FOR_USER }
  ToolCard(SmlIconsCompose.ToolCalls.generic, uiState.title, collapsed = if (waiting) false else null) {
    uiState.items.forEach { item -> TimelineItemRenderer(item, toolPresenterStore, onEvent) }
  }
}
