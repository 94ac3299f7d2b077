/*
 * Routes search tool-call payloads to a presenter. canRender accepts a SearchToolCallPayload with
 * any type argument, and createPresenter then builds a SearchPayloadPresenterImpl for that step.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.search.SearchToolCallPayload
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.SearchResultsToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

internal class SearchToolPayloadRenderer :
  ToolPayloadRenderer<
    SearchToolCallPayload<*>, SearchResultsToolPayloadPresenter
  > {

  override fun canRender(payload: ToolCallPayload<*>): Boolean {
    // The star-projected check matches every SearchToolCallPayload, whatever its result type.
    return payload is SearchToolCallPayload<*>
  }

  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: SearchToolCallPayload<*>,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): SearchResultsToolPayloadPresenter {
    // Only the project and step flow reach the presenter. The step id, payload, user-request flow
    // and permission-approval flow go unused here.
    return SearchPayloadPresenterImpl(project, stepFlow)
  }
}
