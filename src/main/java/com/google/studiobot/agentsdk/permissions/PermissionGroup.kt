package com.google.studiobot.agentsdk.permissions

/**
 * Permissions shown together on the agent permission settings page, under [displayName] with
 * [details] (HTML; a link "mcp" opens the MCP servers page). A group with a [parent] is shown
 * below that group.
 */
class PermissionGroup(
  val displayName: String,
  val details: String = "",
  val permissions: List<Permission>,
  val parent: PermissionGroup? = null,
)
