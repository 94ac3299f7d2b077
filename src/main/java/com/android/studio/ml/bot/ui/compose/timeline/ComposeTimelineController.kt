package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** The V1 chat timeline of a project in one response mode: its messages, its query, its chat session. */
abstract class ComposeTimelineController {
  abstract val responseMode: ResponseMode

  abstract val timelineState: StateFlow<TimelineState>

  abstract val activeSessionInfo: StateFlow<ActiveSessionInfo?>

  companion object {
    @JvmStatic
    fun getInstance(project: Project, responseMode: ResponseMode): ComposeTimelineController =
      when (responseMode) {
        ResponseMode.Chat -> project.service<ComposeChatTimelineController>()
        ResponseMode.Agent -> project.service<ComposeAgentTimelineController>()
      }
  }
}
