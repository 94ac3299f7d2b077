/*
 * Connects the read-file tool call to its UI: canRender claims a payload only when it is a
 * ReadFilePayload, and createPresenter then builds a ReadFilePayloadPresenterImpl for that step
 * from the project and the step flow.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.read.ReadFilePayload
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.ReadFileToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/**
 * A <code>ToolPayloadRenderer</code> for <code>ReadFilePayload</code>.
 *
 * This class implements the <code>canRender</code> and <code>createPresenter</code> methods to
 * provide a presenter for the "readFile" built-in tool call in the agent response.
 */
class  ReadFileToolPayloadRenderer :
  ToolPayloadRenderer<ReadFilePayload, ReadFileToolPayloadPresenter> {
  override fun canRender(payload: ToolCallPayload<*>): Boolean {
    // A plain type check suffices because ReadFilePayload is a concrete payload class.
    return payload is ReadFilePayload
  }

  /**
   * Only project and stepFlow are used; the presenter derives everything, including the payload,
   * from each step, so stepId, payload and the request and permission flows are ignored here.
   */
  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: ReadFilePayload,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ToolPayloadPresenter = ReadFilePayloadPresenterImpl(project = project, stepFlow = stepFlow)
}
