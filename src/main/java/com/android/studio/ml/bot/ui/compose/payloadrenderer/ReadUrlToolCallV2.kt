/*
 * Connects the URL-reading tool call to its UI. canRender accepts a SimplePayloadWithPermissions
 * only when its arguments are ReadUrlArgs, and createPresenter then builds a
 * ReadUrlPayloadPresenterImpl from the project and step flow.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.read.ReadUrlArgs
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.SimplePayloadWithPermissions
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.ReadUrlToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/**
 * A ToolPayloadRenderer for ReadUrlArgs. This class implements the canRender and createPresenter
 * methods to provide a presenter for the "readUrl" built-in tool call in the agent response.
 */
class ReadUrlToolCallV2 :
  ToolPayloadRenderer<SimplePayloadWithPermissions<ReadUrlArgs>, ReadUrlToolPayloadPresenter> {
  override fun canRender(payload: ToolCallPayload<*>): Boolean {
    // The generic argument is erased at runtime, so the args are checked separately. A
    // SimplePayloadWithPermissions carrying other argument types returns false and is left to
    // another renderer.
    return payload is SimplePayloadWithPermissions<*> && payload.args is ReadUrlArgs
  }

  /**
   * The declared return type is the narrower ReadUrlToolPayloadPresenter. Only project and
   * stepFlow are forwarded; stepId, payload and the request and permission flows are ignored.
   */
  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: SimplePayloadWithPermissions<ReadUrlArgs>,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ReadUrlToolPayloadPresenter = ReadUrlPayloadPresenterImpl(project = project, stepFlow = stepFlow)
}
