package com.google.aiplugin.mcp.config

import androidx.compose.ui.text.TextRange
import com.google.aiplugin.mcp.McpHostBundle
import com.google.aiplugin.mcp.McpHostImpl
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.withContext

/**
 * Adds [entry] to the editor's config, shows it in the installed servers list and, for remote
 * servers, triggers authentication when it is required.
 */
internal suspend fun McpServersConfigurable.installServerAndAuthenticate(
  entry: McpRegistryEntry,
  filterNpx: Boolean,
  filterDocker: Boolean,
  filterPython: Boolean,
) {
  val config = entry.toMcpServerConfig(filterNpx, filterDocker, filterPython)
  if (config == null) {
    McpHostImpl.LOG.warn(
      "Cannot install server ${entry.name}: no valid configuration found."
    )
    withContext(edtDispatcher) {
      Messages.showErrorDialog(
        "No valid configuration found for ${entry.name}.",
        "Cannot Install Server",
      )
    }
  } else {
    val installed = withContext(edtDispatcher) {
      val current =
        currentConfig
          ?: run {
            McpHostImpl.LOG.warn(
              "Cannot install server: current mcp.json is syntactically invalid."
            )
            updateUiState { it.copy(tab = McpServersConfigurable.Tab.MARKETPLACE) }
            // This returns false from the withContext block, so the probing and authentication
            // below are skipped.
            return@withContext false
          }
      // This is read before any updateUiState call below, so it reflects the toggle as it was
      // before this install.
      val wasEnabled = uiState.mcpServersEnabled
      // Count existing servers (active + disabled) for the appropriate dialog message.
      val otherServersCount = current.mcpServers.size + current.disabledServers.size
      val newConfig =
        current.copy(
          mcpServers = current.mcpServers + (entry.name to config),
          mcpServersMetadata =
            current.mcpServersMetadata +
              (entry.name to
                McpServerMetadata(
                  name = entry.name,
                  title = entry.title,
                  description = entry.description,
                )),
        )
      val newText = McpHostImpl.prettyMcpJson.encodeToString(McpServers.serializer(), newConfig)
      // Locate the server's block in the encoded text so it can be selected in the editor.
      val keyToFind = "\"${entry.name}\""
      // The selection spans from the quoted key to the end of its value, which findJsonValueEnd
      // scans for starting just past the key's closing quote.
      val start = newText.indexOf(keyToFind)
      val selection =
        if (start == -1) {
          // Should not normally happen — fall back to no selection.
          TextRange(0, 0)
        } else {
          val end = findJsonValueEnd(newText, start + keyToFind.length)
          TextRange(start, end)
        }
      // Seed the editor and switch to the installed servers list with the new server's block
      // selected.
      updateUiState {
        it.copy(
          editorText = newText,
          selection = selection,
          tab = McpServersConfigurable.Tab.INSTALLED,
          installedView = McpServersConfigurable.InstalledView.LIST,
        )
      }

      if (!wasEnabled) {
        // Prompt for confirmation when master toggle is off. Keep it off if the user
        // declines.
        val warning = McpHostBundle.message("mcp.settings.warning.banner.text")
        val message = buildString {
          append(McpHostBundle.message("mcp.settings.enable.confirm.message"))
          append("\n\n")
          append(warning)
          if (otherServersCount > 0) {
            append("\n\n")
            append(
              McpHostBundle.message("mcp.settings.enable.confirm.others", otherServersCount)
            )
          }
        }

        // The dialog blocks the EDT until answered. If the user declines, mcpServersEnabled keeps
        // its previous false value.
        val result =
          Messages.showYesNoDialog(
            message,
            McpHostBundle.message("mcp.settings.enable.confirm.title"),
            Messages.getQuestionIcon(),
          )
        if (result == Messages.YES) {
          updateUiState { it.copy(mcpServersEnabled = true) }
        }
      } else {
        // Already enabled; keep the master toggle on.
        updateUiState { it.copy(mcpServersEnabled = true) }
      }
      true
    }
    if (!installed) return

    // Proactive Authentication for Remote Servers
    val requiresInitialAuth =
      when (config) {
        is HttpSSEMcpServerConfig -> config.oauth?.enabled == true
        is StreamableHttpMcpServerConfig -> config.oauth?.enabled == true
        else -> false
      }

    // Only the two remote config types have a URL. Any other type gets null, which skips both the
    // probe and authentication.
    val urlToTry =
      when (config) {
        is HttpSSEMcpServerConfig -> config.url
        is StreamableHttpMcpServerConfig -> config.httpUrl
        else -> null
      }

    var needsAuth = requiresInitialAuth
    var resourceMetadataUri: String? = null

    // Also probe unauthenticated if it's a remote server to see if it requires OAuth (even if not
    // explicitly set)
    if (!needsAuth && urlToTry != null) {
      try {
        // SSE servers are probed with a GET, and streamable HTTP servers with a POST of a JSON-RPC
        // initialize request.
        when (config) {
          is HttpSSEMcpServerConfig -> McpHttpClient.instance.get(urlToTry)
          else ->
            McpHttpClient.instance.post(
              urlToTry,
              """{"jsonrpc": "2.0", "method": "initialize", "params": {"protocolVersion": "2024-11-05", "capabilities": {}, "clientInfo": {"name": "studio", "version": "1.0"}}, "id": 1}""",
            )
        }
      } catch (e: McpHttpClient.AuthorizationException) {
        // Only an AuthorizationException marks the server as needing auth. Other failures leave
        // needsAuth false, and the install stands.
        needsAuth = true
        resourceMetadataUri = e.resourceMetadataUri
      } catch (e: Exception) {
        // Ignore other connection errors
      }
    }

    if (needsAuth && urlToTry != null) {
      try {
        val registry = serverRegistry.registry
        // A failure here is only logged, because the config change above has already been applied.
        registry.tryAuthentication(entry.name, urlToTry, resourceMetadataUri)
      } catch (e: Exception) {
        McpHostImpl.LOG.warn("Failed to trigger proactive authentication for ${entry.name}", e)
      }
    }
  }
}
