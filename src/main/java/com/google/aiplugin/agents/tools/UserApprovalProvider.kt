package com.google.aiplugin.agents.tools

import com.google.studiobot.agentsdk.permissions.Permission

/** Tells whether the user approved a tool call, and waits for the user's decision. */
interface UserApprovalProvider {
  val approvalStatus: ApprovalStatus

  /** Suspends until the user decides; null if no decision can be had. */
  suspend fun waitForApprovalDecision(): ApprovalStatus?

  sealed interface ApprovalStatus {
    /** A final status. */
    sealed interface Decision : ApprovalStatus

    data object AutoApproved : Decision

    data object ManuallyApproved : Decision

    data object Rejected : Decision

    /** The user has to be asked for [missingApprovals]. */
    data class AskForPermission(val missingApprovals: List<Permission> = emptyList()) : ApprovalStatus
  }
}
