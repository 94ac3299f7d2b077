package com.google.studiobot.agentsdk.permissions

import com.google.aiplugin.agents.permissions.controls.SettingGroups

/** The administrator's policy: agent modes it forbids and permissions it locks. */
class AdminPermissionPolicy(private val settings: SettingGroups) : PermissionPolicy {
  override fun isModeAllowed(mode: PermissionPolicy.AgentMode): Boolean = mode.id !in settings.disallowedAgentModes

  override suspend fun getDecision(
    context: PermissionChecker.Context,
    permission: Permission,
  ): PermissionDecision? = settings.lockedPermissions[permission.id]?.let(::lockedDecision)

  override suspend fun getDecision(
    context: PermissionChecker.Context,
    request: PermissionRequest,
  ): PermissionDecision? =
    request.associatedPermissions(context).firstNotNullOfOrNull { getDecision(context, it) }

  /** A permission locked as allowed is approved; locked as forbidden, nobody can allow it. */
  private fun lockedDecision(allowed: Boolean): PermissionDecision =
    if (allowed) PermissionDecision.Approved("Allowed by an administrator.", false)
    else PermissionDecision.LockedByAdministrator
}
