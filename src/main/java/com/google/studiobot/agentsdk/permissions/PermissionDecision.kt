package com.google.studiobot.agentsdk.permissions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The answer to a permission request. */
@Serializable
sealed class PermissionDecision {
  /** Allowed; [rememberApproval] lets the same request pass again in this session. */
  @Serializable
  @SerialName("Approved")
  data class Approved(val explanation: String? = null, val rememberApproval: Boolean = false, val automatic: Boolean = false) :
    PermissionDecision() {
    val rationale: String?
      get() = explanation
  }

  @Serializable
  @SerialName("Denied")
  data class Denied(val rationale: String? = null) : PermissionDecision()

  /** No decision: the user has to be asked. */
  @Serializable @SerialName("Ask") data object Ask : PermissionDecision()

  /** Refused by the administrator's policy; the user cannot allow it. */
  @Serializable @SerialName("LockedByAdministrator") data object LockedByAdministrator : PermissionDecision()

  companion object {
    val APPROVED: PermissionDecision = Approved()
    val DENIED: PermissionDecision = Denied()
    val ASK: PermissionDecision = Ask
  }
}
