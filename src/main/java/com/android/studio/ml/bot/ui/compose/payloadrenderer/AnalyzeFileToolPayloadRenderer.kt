/*
 * Decides whether a tool-call payload is an AnalyzePayload and, if so, builds a presenter for it.
 * canRender tests the payload's runtime type, and createPresenter constructs
 * AnalyzeFilePayloadPresenterImpl from the step flow alone. The declared return type is the
 * general ToolPayloadPresenter, not AnalyzeFileToolPayloadPresenter.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.analyze.AnalyzePayload
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.AnalyzeFileToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

// A ToolPayloadRenderer for the AnalyzePayload.
class AnalyzeFileToolPayloadRenderer :
  ToolPayloadRenderer<AnalyzePayload, AnalyzeFileToolPayloadPresenter> {
  /**
   * True for AnalyzePayload instances and their subclasses; every other payload gives false,
   * whatever its type argument.
   */
  override fun canRender(payload: ToolCallPayload<*>) = payload is AnalyzePayload

  /**
   * Only stepFlow reaches the presenter; project, stepId, payload and both UI-state flows are
   * accepted but unused.
   */
  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: AnalyzePayload,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ToolPayloadPresenter = AnalyzeFilePayloadPresenterImpl(stepFlow)
}
