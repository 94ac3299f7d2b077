/*
 * Builds the four permission groups shown on the settings page: files, web, shell, and MCP with
 * one permission for each configured server.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.aiplugin.mcp.config.McpSettings
import com.intellij.openapi.project.Project

/** The permissions the user can set, grouped for the settings page. */
object PermissionProvider {
  fun getPermissionGroups(projects: List<Project>): List<PermissionGroup> {
    val files =
      PermissionGroup(
        "Files",
        "Reading and changing files in and outside the project.",
        SharedPermissions.FILE_PERMISSIONS + SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION,
      )
    val web = PermissionGroup("Web", "Reading web pages.", listOf(SharedPermissions.READ_URL_PERMISSION))
    val shell = PermissionGroup("Shell commands", "Running commands in a shell.", listOf(SharedPermissions.EXECUTE_PERMISSION))
    // With no readable MCP config, or no servers in it, the MCP group is still listed, just empty.
    val mcpIds = McpSettings.getInstance().readConfig()?.mcpServers?.keys.orEmpty()
    val mcp =
      PermissionGroup(
        "MCP servers",
        "Calling the tools of the configured <a href=\"mcp\">MCP servers</a>.",
        mcpIds.map { McpPermission(it) },
      )
    // The groups come back in this fixed order, and none has a parent.
    return listOf(files, web, shell, mcp)
  }
}
