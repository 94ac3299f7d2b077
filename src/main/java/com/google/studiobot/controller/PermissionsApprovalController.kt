/*
 * Drives the inline permission prompt. It combines the active conversation with the set of
 * requests the user chose to decide themselves, and shows the first pending user request that is a
 * permission request. Building that state also stores the shown request and its flattened options
 * in `current`, which handleEvent reads, so each event acts on what was last shown. A picked
 * option is sent in the scope on the given dispatcher. A supervision decision is either sent at
 * once or, for Ask, recorded in decidingMyself, which re-runs the combine and drops the
 * supervision explanation.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The inline permission prompt: the first permission request the active conversation's tools wait
 * on, with its choices; a choice (or the user's own verdict on a request the supervisor handed
 * back) is sent to the waiting tool.
 */
class PermissionsApprovalController(
  @Suppress("unused") private val project: Project,
  private val scope: CoroutineScope,
  activeConversation: StateFlow<ActiveConversation?>,
  private val dispatcher: CoroutineDispatcher,
) {
  /**
   * The shown request and its options in display order; an option's UI index is its position in
   * this list.
   */
  private data class Waiting(val payload: PermissionRequestPayload, val options: List<PermissionRequest.ApprovalOption>)

  private val current = MutableStateFlow<Waiting?>(null)

  /** Requests whose supervisor verdict the user chose to decide themselves. */
  private val decidingMyself = MutableStateFlow<Set<PermissionRequestPayload>>(emptySet())

  /**
   * Started eagerly, so `current` tracks the shown request even when nothing collects the UI
   * state.
   */
  val uiState: StateFlow<PermissionsApprovalUiState> =
    combine(activeConversation, decidingMyself) { active, myself ->
        val entry =
          active?.state?.userRequests?.entries?.firstOrNull { it.value is PermissionRequestPayload }
            ?: return@combine PermissionsApprovalUiState.NothingToApprove.also { current.value = null }
        val payload = entry.value as PermissionRequestPayload
        /**
         * Options of all missing approvals are flattened in order; approvals with 2 and 1 options
         * give indexes 0, 1 and 2.
         */
        val options = payload.missingApprovals.flatMap { it.options }
        current.value = Waiting(payload, options)
        /**
         * The description joins the missing approvals' messages one per line and falls back to the
         * request's display name when that join is empty. The supervision explanation is left out
         * once the user chose to decide this request.
         */
        PermissionsApprovalUiState.Pending(
          trajectoryId = entry.key.trajectoryId,
          stepId = entry.key.stepId,
          description = payload.missingApprovals.joinToString("\n") { it.message }.ifEmpty { payload.request.displayName() },
          options =
            options.mapIndexed { index, option ->
              PermissionsApprovalUiState.ApprovalOptionUiState(option.label, option.description, option.isDefault, index)
            },
          supervisionExplanation = payload.request.supervisionExplanation?.takeIf { payload !in myself },
        )
      }
      .stateIn(scope, SharingStarted.Eagerly, PermissionsApprovalUiState.NothingToApprove)

  fun handleEvent(event: PermissionsApprovalEvent) {
    // With no request shown, every event is ignored.
    val waiting = current.value ?: return
    when (event) {
      is PermissionsApprovalEvent.SelectOption -> {
        // An index outside the stored options is ignored.
        val option = waiting.options.getOrNull(event.index) ?: return
        // The picked option is sent from a coroutine on the dispatcher, while a supervision
        // decision below is sent on the caller's thread.
        scope.launch(dispatcher) { waiting.payload.sendUserRequestResult(option.approve()) }
      }
      is PermissionsApprovalEvent.ResolveSupervision ->
        // "Choose myself" keeps the request waiting and shows the choices without the verdict.
        if (event.decision is PermissionDecision.Ask) decidingMyself.value += waiting.payload
        else waiting.payload.sendUserRequestResult(event.decision)
    }
  }
}
