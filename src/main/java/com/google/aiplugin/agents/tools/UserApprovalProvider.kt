package com.google.aiplugin.agents.tools

import com.google.studiobot.agentsdk.permissions.PermissionRequest

/** Asks the user whether a tool may act, e.g. through the approval buttons of the chat. */
interface UserApprovalProvider {
  /** The status as known now; a [ApprovalStatus.Decision] when the user has already decided. */
  val approvalStatus: ApprovalStatus

  /** Waits until the user decides; null when there is no one to decide. */
  suspend fun waitForApprovalDecision(): ApprovalStatus.Decision?

  sealed interface ApprovalStatus {
    sealed interface Decision : ApprovalStatus

    data object AutoApproved : Decision

    data object ManuallyApproved : Decision

    data object Rejected : Decision

    /** The user has to be asked; [missingApprovals] are the choices to offer. */
    data class AskForPermission(
      val missingApprovals: List<PermissionRequest.ApprovalOptions>? = emptyList(),
    ) : ApprovalStatus
  }
}
