/*
 * Claims shell payloads and gives each a new presenter built from its step flow alone. The
 * project, step id, payload, user-request and permission flows are accepted but not passed on.
 */
package com.android.studio.ml.bot.ui.compose.terminal

import com.google.aiplugin.agents.tools.execute.RunShellCommandPayload
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.RunShellCommandToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** The card of the shell tool: the command and, while its process is connected, its terminal. */
class RunShellCommandToolPayloadRenderer : ToolPayloadRenderer<RunShellCommandPayload, RunShellCommandToolPayloadPresenter> {
  /**
   * Decided by payload type alone.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean = payload is RunShellCommandPayload

  /**
   * Each call builds a fresh presenter, which owns a background scope until its onHidden.
   */
  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: RunShellCommandPayload,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ToolPayloadPresenter = RunShellCommandPayloadPresenterImpl(stepFlow)
}
