package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** The agent timeline of a project: queries go to the agent with the project's tools. */
@Service(Service.Level.PROJECT)
class ComposeAgentTimelineController(project: Project, scope: CoroutineScope) :
  ComposeTimelineControllerImpl(project, scope, ResponseMode.Agent) {
  init {
    // The agent's file edits are listed in the changes drawer, and followed in the editors.
    AgentChangesDrawerState.getInstance(project).setUp()
  }
}
