package com.google.studiobot.ui

import com.google.studiobot.agentsdk.permissions.PermissionDecision

/** A question a tool call waits on, answered in the timeline. */
sealed interface UserRequestUiState {
  data class PermissionRequestUiState(val approvalState: PermissionsApprovalUiState) : UserRequestUiState

  data class AskUserUiState(
    val question: String,
    val questionType: AskUserUiState.UiStateQuestionType,
    val options: List<String>,
    val sendUserRequestResult: (List<String>) -> Unit,
  ) : UserRequestUiState {
    fun onChoice(choices: List<String>) = sendUserRequestResult(choices)

    enum class UiStateQuestionType { SINGLE_CHOICE, MULTIPLE_CHOICE }
  }
}

/** The permission prompt of the active conversation's waiting tool call. */
sealed interface PermissionsApprovalUiState {
  data object NothingToApprove : PermissionsApprovalUiState

  data class Pending(
    val trajectoryId: String,
    val stepId: String,
    val description: String,
    val options: List<ApprovalOptionUiState>,
    /** The supervisor's verdict, when the request was first put to it. */
    val supervisionExplanation: String? = null,
  ) : PermissionsApprovalUiState

  data class ApprovalOptionUiState(val label: String, val description: String?, val isDefault: Boolean, val index: Int)
}

sealed interface PermissionsApprovalEvent {
  /** One of the prompt's options, by its index. */
  data class SelectOption(val index: Int) : PermissionsApprovalEvent

  /** The user's own answer to a request the supervisor handed back. */
  data class ResolveSupervision(val decision: PermissionDecision) : PermissionsApprovalEvent
}
