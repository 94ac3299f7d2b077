/*
 * Renders the card of a tool call that runs a sub-agent, using the steps of the sub-agent's
 * trajectory. The renderer accepts only sub-agent payloads that carry a trajectory, and it builds
 * a presenter with a timeline mapper of its own. The presenter combines four inputs: the tool
 * step, the trajectory's steps (live for a TrajectoryImpl, otherwise one snapshot), the user
 * requests and the approval state. It maps the trajectory's timeline steps again on every change,
 * until onHidden cancels its private scope.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.SubAgentPayload
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.ToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/**
 * The card of a tool that runs a sub-agent, while the sub-agent's steps are kept: those steps, mapped
 * as the timeline maps its own (their tool calls get their presenters from the same store).
 */
class SubAgentToolPayloadRenderer : ToolPayloadRenderer<SubAgentPayload<*>, Nothing> {
  /**
   * A sub-agent payload without a trajectory is refused, and createPresenter relies on that.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean = (payload as? SubAgentPayload<*>)?.trajectory != null

  override fun createPresenter(
    project: Project,
    stepId: String,
    stepFlow: StateFlow<ToolCallStep>,
    payload: SubAgentPayload<*>,
    userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
    permissionsApprovalUiStateFlow: StateFlow<PermissionsApprovalUiState>,
  ): ToolPayloadPresenter {
    // Each presenter gets a new mapper, but all of them share the project's markdown processor
    // service.
    val mapper = TimelineUiStateMapper(MarkdownUiStateMapper(MarkdownProcessorService.getInstance(project)), referenceIconResolver = IdeReferenceIconResolver(project))
    return SubAgentPayloadPresenter(mapper, stepFlow, payload, payload.trajectory!!, userRequestsFlow, permissionsApprovalUiStateFlow)
  }
}

private class SubAgentPayloadPresenter(
  mapper: TimelineUiStateMapper,
  stepFlow: StateFlow<ToolCallStep>,
  payload: SubAgentPayload<*>,
  trajectory: Trajectory,
  userRequestsFlow: StateFlow<Map<UserRequestKey, UserRequest<*>>>,
  approvalFlow: StateFlow<PermissionsApprovalUiState>,
) : ToolPayloadPresenter {
  /**
   * Owned by this presenter and live until onHidden.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * The steps value is ignored; it only triggers a remap, since mapItems reads
   * trajectory.timelineSteps itself. The completed title shows only on DONE, and any other status
   * shows the running text. Items count as in progress while the step is not final, and model
   * footers are left out. The state is null until the first combined value.
   */
  override val uiState: StateFlow<CustomToolUiState?> =
    combine(stepFlow, (trajectory as? TrajectoryImpl)?.stepsFlow ?: flowOf(trajectory.steps), userRequestsFlow, approvalFlow) { step, _, requests, approval ->
        CustomToolUiState.SubAgent(
          title = if (step.status == StepStatus.DONE) payload.completedDisplayText else payload.runningDisplayText,
          status = step.status,
          items = mapper.mapItems(trajectory.id, trajectory.timelineSteps, requests, !step.status.isFinalState(), permissionsApprovalUiState = approval, includeModelFooters = false),
        )
      }
      .stateIn(coroutineScope, SharingStarted.Eagerly, null)

  /**
   * Cancelling stops the eager collection, so uiState keeps its last value.
   */
  override fun onHidden() {
    coroutineScope.cancel()
  }
}
