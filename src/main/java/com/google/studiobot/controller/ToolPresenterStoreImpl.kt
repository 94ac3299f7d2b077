package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.SubAgentPayload
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.PayloadController
import com.google.studiobot.ui.api.ResolvedToolRenderer
import com.google.studiobot.ui.api.ToolCallKey
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.google.studiobot.ui.api.ToolPresenterStore
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Keeps a presenter (or a legacy renderer) for each visible tool call whose payload a registered
 * [ToolPayloadRenderer] can render (a sub-agent's calls too, while its trajectory is kept); presenters
 * of calls that left the timeline are dropped.
 */
class ToolPresenterStoreImpl(
  private val project: Project,
  private val renderers: () -> List<ToolPayloadRenderer<*, *>> = { ToolPayloadRenderer.EP_NAME.extensionList },
) : ToolPresenterStore {
  private class Entry(val resolved: ResolvedToolRenderer, val stepFlow: MutableStateFlow<ToolCallStep>?, val step: ToolCallStep)

  private val entries = ConcurrentHashMap<ToolCallKey, Entry>()
  private val userRequestsFlow = MutableStateFlow<Map<UserRequestKey, UserRequest<*>>>(emptyMap())
  private val approvalFlow = MutableStateFlow<PermissionsApprovalUiState>(PermissionsApprovalUiState.NothingToApprove)

  override fun get(key: ToolCallKey): ResolvedToolRenderer? = entries[key]?.resolved

  fun reconcileVisiblePresenters(
    trajectoryId: String,
    timelineSteps: List<Step>,
    visibleToolCalls: Set<ToolCallKey>,
    userRequests: Map<UserRequestKey, UserRequest<*>>,
    permissionsApprovalUiState: PermissionsApprovalUiState,
  ) {
    entries.keys.filter { it !in visibleToolCalls }.forEach { key -> entries.remove(key)?.hide() }
    reconcileSteps(trajectoryId, timelineSteps, visibleToolCalls)
    // Set once the presenters are there, so a sub-agent's card that shows these requests finds its calls' presenters.
    userRequestsFlow.value = userRequests
    approvalFlow.value = permissionsApprovalUiState
  }

  private fun reconcileSteps(trajectoryId: String, timelineSteps: List<Step>, visibleToolCalls: Set<ToolCallKey>) {
    timelineSteps.filterIsInstance<ToolCallStep>().forEach { step ->
      // A sub-agent's tool calls show in its card, under the sub-agent's trajectory.
      (step.payload as? SubAgentPayload<*>)?.trajectory?.let { reconcileSteps(it.id, it.timelineSteps, visibleToolCalls) }
      val key = ToolCallKey(trajectoryId, step.id)
      if (key !in visibleToolCalls) return@forEach
      val existing = entries[key]
      if (existing != null && (existing.stepFlow != null || existing.step == step)) {
        existing.stepFlow?.value = step
        return@forEach
      }
      // A legacy controller holds the step it was made for, so a changed step gets a new one.
      existing?.hide()
      create(step)?.let { entries[key] = it } ?: entries.remove(key)
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun create(step: ToolCallStep): Entry? {
    val payload = step.payload as? ToolCallPayload<*> ?: return null
    val renderer = renderers().firstOrNull { it.canRender(payload) } as? ToolPayloadRenderer<ToolCallPayload<*>, Any?> ?: return null
    val stepFlow = MutableStateFlow(step)
    renderer.createPresenter(project, step.id, stepFlow, payload, userRequestsFlow, approvalFlow)?.let {
      return Entry(ResolvedToolRenderer.Presenter(it), stepFlow, step)
    }
    return (renderer.createController(project, step.id, step, payload) as? PayloadController)
      ?.let { Entry(ResolvedToolRenderer.Legacy(renderer, it), null, step) }
  }

  private fun Entry.hide() {
    when (resolved) {
      is ResolvedToolRenderer.Presenter -> resolved.presenter.onHidden()
      is ResolvedToolRenderer.Legacy -> resolved.controller.onHidden()
    }
  }

  fun evictAllPresenters() {
    entries.values.forEach { it.hide() }
    entries.clear()
  }
}

/** The tool calls of [trajectory] the timeline shows. */
fun collectVisibleToolCallKeys(trajectory: Trajectory): Set<ToolCallKey> =
  trajectory.timelineSteps.filterIsInstance<ToolCallStep>().flatMapTo(mutableSetOf()) { step ->
    (step.payload as? SubAgentPayload<*>)?.trajectory?.let(::collectVisibleToolCallKeys).orEmpty() + ToolCallKey(trajectory.id, step.id)
  }
