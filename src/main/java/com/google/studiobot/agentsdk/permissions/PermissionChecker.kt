package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Decides permission requests: the administrator's policy first, then the stored states of the
 * request's permissions, then the agent mode. [allowList] holds locations the agent may read and
 * write without asking (its own session storage).
 */
class PermissionChecker(
  val project: Project,
  val settings: PermissionSettings = PermissionSettings.getPermissionSettings(project),
  val allowList: List<Path> = emptyList(),
) {
  data class Context(val project: Project, val checker: PermissionChecker)

  suspend fun getDecision(context: Context, request: PermissionRequest): PermissionDecision {
    // A file an .aiexclude names is never given to the agent, whatever the user's answer would be.
    if (request is FilePermissionRequest &&
      AiExcludeService.getInstance(project).getExclusionStatus(java.nio.file.Path.of(request.path)) == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      return PermissionDecision.Denied("The file is excluded from AI features by .aiexclude")
    }
    val policyDecision = settings.policy.getDecision(context, request)
    if (policyDecision != null) return policyDecision
    for (permission in request.associatedPermissions(context)) {
      if (settings.policy.getDecision(context, permission) is PermissionDecision.LockedByAdministrator) {
        return PermissionDecision.LockedByAdministrator
      }
    }

    if (request is FilePermissionRequest && request.isInAllowList(allowList)) {
      return PermissionDecision.Approved("The file is in the agent's own storage.", false)
    }

    val decisions =
      request.associatedPermissions(context).mapNotNull { permission ->
        permission.match(context, request, settings.getPermissionState(permission))
      }
    return when {
      decisions.any { it is PermissionDecision.Denied } -> decisions.first { it is PermissionDecision.Denied }
      decisions.isNotEmpty() && decisions.all { it is PermissionDecision.Approved } -> decisions.first()
      request is FilePermissionRequest && request.isAutoApproved(settings.agentMode) ->
        PermissionDecision.Approved("Allowed by the agent mode.", false)
      settings.agentMode == PermissionPolicy.AgentMode.FULL_YOLO ->
        PermissionDecision.Approved("Allowed by the unrestricted agent mode.", false)
      else -> PermissionDecision.ASK
    }
  }

  /** The choices the user has to make for [request]; empty when it is already allowed. */
  suspend fun getMissingApprovals(
    context: Context,
    request: PermissionRequest,
  ): List<PermissionRequest.ApprovalOptions>? {
    val decision = getDecision(context, request)
    if (decision is PermissionDecision.Approved) return emptyList()
    return listOf(request.getApprovalOptions(context, brief = false))
  }

  /** Stores the state [update] makes of [permission]'s current state. */
  suspend fun updateState(permission: Permission, update: suspend (PermissionState) -> PermissionState) {
    settings.set(permission, update(settings.getPermissionState(permission)))
    settings.store()
  }
}
