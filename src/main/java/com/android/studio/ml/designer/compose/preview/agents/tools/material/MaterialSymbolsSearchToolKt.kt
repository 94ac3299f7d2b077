@file:JvmName("MaterialSymbolsSearchToolKt")

package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.aiplugin.mcp.McpHost
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns whether the UX MCP is enabled, and we can use search_icons and harmonize_list_of_colors.
 */
internal suspend fun isUxAiToolkitMcpEnabled(project: Project): Boolean {
  // Reads the MCP host's tool list on the IO dispatcher.
  return withContext(Dispatchers.IO) {
    val loadedTools = McpHost.getInstance(project).tools
    val tools = loadedTools.map { entry -> entry.key.name }.toSet()
    // Both tools must be loaded; missing either counts as disabled.
    return@withContext tools.containsAll(listOf("search_icons", "harmonize_list_of_colors"))
  }
}
