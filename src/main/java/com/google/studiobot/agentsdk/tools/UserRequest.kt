package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.intellij.openapi.project.Project

/** A question to the user; the answer is handed to [sendUserRequestResult]. */
interface UserRequest<R> {
  var sendUserRequestResult: (R) -> Unit
}

/** Asks the user to allow [request]; [missingApprovals] are the choices to show. */
class PermissionRequestPayload(
  val missingApprovals: List<PermissionRequest.ApprovalOptions>,
  val checker: PermissionChecker,
  val request: AbstractPermissionRequest,
  val project: Project,
) : UserRequest<PermissionDecision> {
  override var sendUserRequestResult: (PermissionDecision) -> Unit = {}
}
