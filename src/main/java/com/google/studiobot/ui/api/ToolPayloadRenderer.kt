package com.google.studiobot.ui.api

import androidx.compose.runtime.Composable
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/**
 * Draws the timeline card of tool calls whose payload it [canRender]: through a presenter
 * ([createPresenter]) or, for the older renderers, its own composable ([Render]) with a controller.
 */
interface ToolPayloadRenderer<P : ToolCallPayload<*>, C> {
  fun canRender(payload: ToolCallPayload<*>): Boolean

  fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: P,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ToolPayloadPresenter? = null

  /** The controller handed to [Render] when there is no presenter; made anew when the step changes. */
  fun createController(project: Project, stepId: String, step: ToolCallStep, payload: P): C? = null

  @Composable fun Render(payload: P, controller: C) {}

  companion object {
    val EP_NAME = ExtensionPointName.create<ToolPayloadRenderer<*, *>>("com.google.studiobot.toolPayloadRenderer")
  }
}
