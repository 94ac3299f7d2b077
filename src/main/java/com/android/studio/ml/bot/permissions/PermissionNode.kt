package com.android.studio.ml.bot.permissions

import com.google.studiobot.agentsdk.permissions.Permission
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.permissions.PermissionState
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import javax.swing.Icon

/**
 * One permission on the settings page: the state being edited, until [apply] writes it into the
 * settings. Setting [state] tells the [listeners].
 */
class PermissionNode(private val settings: PermissionSettings, val permission: Permission?) {
  val listeners: MutableList<() -> Unit> = mutableListOf()

  var state: PermissionState? = storedState()
    set(value) {
      field = value
      listeners.forEach { it() }
    }

  private fun storedState(): PermissionState? = permission?.let { settings.getPermissionState(it) }

  /** Back to the stored state. */
  fun reset() {
    state = storedState()
  }

  /** Writes the edited state into the settings (they are stored by the caller). */
  fun apply() {
    val permission = permission ?: return
    val current = state ?: return
    if (current != storedState()) settings.set(permission, current)
  }

  fun hasChanged(): Boolean = state != storedState()

  /** The decision the administrator's policy fixes for [permission], or null if the user may choose. */
  suspend fun loadPolicyDecision(project: Project, permission: Permission): PermissionDecision? {
    val policy = settings.getEffectivePolicy()
    return policy.getDecision(PermissionChecker.Context(project, PermissionChecker(project, settings)), permission)
  }
}

/** The icon shown next to [permission] on the settings page. */
fun getSwingIcon(permission: Permission): Icon =
  when (permission.icon) {
    ToolIconEnum.READ, ToolIconEnum.LIST -> AllIcons.FileTypes.Text
    ToolIconEnum.EDIT, ToolIconEnum.DELETE, ToolIconEnum.GITIGNORE -> AllIcons.Nodes.Folder
    ToolIconEnum.WEB -> AllIcons.General.Web
    ToolIconEnum.MCP -> AllIcons.Webreferences.Server
    ToolIconEnum.SHELL, ToolIconEnum.EXECUTE, ToolIconEnum.TERMINAL -> AllIcons.Actions.Execute
    else -> AllIcons.General.Information
  }
