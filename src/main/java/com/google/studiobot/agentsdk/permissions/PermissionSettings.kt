package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.project.Project

/**
 * The stored permission states by permission id, the agent mode and the policy in force. A state
 * missing here is looked up in [parent], then the permission's default applies.
 */
class PermissionSettings(
  val idToState: MutableMap<String, PermissionState>,
  val parent: PermissionSettings? = null,
  val policy: PermissionPolicy,
  val project: Project? = null,
  agentMode: PermissionPolicy.AgentMode = PermissionPolicy.defaultAgentMode,
) {
  /** The agent mode; a mode the policy forbids reads as the default mode. */
  var agentMode: PermissionPolicy.AgentMode = agentMode
    get() = if (policy.isModeAllowed(field)) field else PermissionPolicy.defaultAgentMode

  fun get(permission: Permission): PermissionState? = idToState[permission.id] ?: parent?.get(permission)

  fun getPermissionState(permission: Permission): PermissionState = get(permission) ?: permission.defaultState

  fun set(permission: Permission, state: PermissionState) {
    idToState[permission.id] = state
  }

  fun getEffectivePolicy(): PermissionPolicy = policy

  /** Saves these settings (`agent-permissions.xml`). */
  fun store() {
    PermissionPersistence.getInstance().storePermissionSettings(this)
  }

  companion object {
    fun getPermissionSettings(project: Project? = null): PermissionSettings =
      PermissionPersistence.getInstance().loadPermissionSettings(null, project)
  }
}
