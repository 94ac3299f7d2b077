package com.google.studiobot.agentsdk.tools

/** A payload of just the call's arguments and the permission decisions taken for it. */
data class SimplePayloadWithPermissions<T>(
  override val args: T,
  override val permissions: List<PermissionRequestResult> = emptyList(),
  override val runningDisplayText: String = "",
  override val completedDisplayText: String = "",
) : PayloadWithPermission<T> {
  override fun copyWithNewPermission(newPermission: PermissionRequestResult): ToolCallPayload<T> = copy(permissions = permissions + newPermission)
}
