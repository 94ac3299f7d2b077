/*
 * Decides whether a tool-call payload is a ReadFileOutlinePayload and, if so, builds a presenter
 * for it. canRender checks the runtime type. createPresenter constructs
 * ReadFileOutlinePayloadPresenterImpl from the project and the step flow, and returns it typed as
 * the outline-specific presenter.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.read.ReadFileOutlinePayload
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.ReadFileOutlineToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

class ReadFileOutlineToolPayloadRenderer :
  ToolPayloadRenderer<ReadFileOutlinePayload, ReadFileOutlineToolPayloadPresenter> {
  /**
   * Plain type test, so subclasses of ReadFileOutlinePayload also match.
   */
  override fun canRender(payload: ToolCallPayload<*>) = payload is ReadFileOutlinePayload

  /**
   * Unlike the analyze renderer, project is passed on with stepFlow, while stepId, payload and
   * both UI-state flows go unused.
   */
  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: ReadFileOutlinePayload,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ReadFileOutlineToolPayloadPresenter = ReadFileOutlinePayloadPresenterImpl(project, stepFlow)
}
