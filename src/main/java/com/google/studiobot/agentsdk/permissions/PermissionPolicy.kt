package com.google.studiobot.agentsdk.permissions

import com.google.aiplugin.agents.permissions.controls.AdminPermissionSettings
import com.google.aiplugin.agents.permissions.controls.SettingGroups
import com.intellij.openapi.project.Project

/**
 * Determines mapping between permission requests and default decisions.
 *
 * Also, this is the place that identifies the Enterprise environment, in order to load admin
 * policies and apply them instead of the local user settings.
 *
 * See [Permission] for more details.
 */
interface PermissionPolicy {
  /** The available modes for the agent to operate in. */
  enum class AgentMode(val id: String) {
    /**
     * These ids are what gets persisted. An unknown stored id falls back to defaultAgentMode.
     */
    STRICT("strict"),
    AGENT_SUPERVISION("supervision"),
    FULL_YOLO("yolo"),
  }

  /** Checks if the given [mode] is allowed by the current policy. */
  fun isModeAllowed(mode: AgentMode): Boolean

  /** Returns the default decision for the given [permission]. */
  suspend fun getDecision(
    context: PermissionChecker.Context,
    permission: Permission,
  ): PermissionDecision?

  /** Returns the default decision for the given [request]. */
  suspend fun getDecision(
    context: PermissionChecker.Context,
    request: PermissionRequest,
  ): PermissionDecision?

  companion object {
    /** Gets or sets the currently active agent mode in the permission settings. */
    var agentMode: AgentMode
      get() = PermissionSettings.getPermissionSettings().agentMode
      set(value) {
        // Storing writes the whole settings object, including every permission state, not just the
        // mode.
        val settings = PermissionSettings.getPermissionSettings()
        settings.agentMode = value
        settings.store()
      }

    /** The default mode of the agent when none is stored. */
    internal val defaultAgentMode = AgentMode.STRICT

    /** Returns the permission policy for the given parameters. */
    fun getPolicy(project: Project?): PermissionPolicy {
      // The project is not used. The admin settings are read on every call, so policy changes
      // apply to the next call.
      val settings: SettingGroups = AdminPermissionSettings.getInstance().permissionSettings.value
      return AdminPermissionPolicy(settings)
    }
  }
}
