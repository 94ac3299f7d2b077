/*
 * An application-wide service that persists the MCP toggle and registry URL through the platform's
 * state storage in mcp.xml. The server list lives as raw text in mcp.json under the IDE config
 * directory and is read or written directly on each call. Reading falls back to an empty
 * mcpServers object when the file is absent.
 */
package com.google.aiplugin.mcp.config

import com.google.aiplugin.mcp.McpHostImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import java.nio.file.Files
import java.nio.file.Path

/** The MCP settings: the master toggle, the registry to browse, and the mcp.json file. */
@Service(Service.Level.APP)
@State(name = "McpSettings", storages = [Storage("mcp.xml")])
class McpSettings : SimplePersistentStateComponent<McpSettings.State>(State()) {
  /**
   * The BaseState delegates record each change so the platform knows the state needs saving.
   */
  class State : BaseState() {
    var mcpServersEnabled by property(false)
    /**
     * The string delegate can hold null, which the registryUrl getter maps back to the default.
     */
    var registryUrl by string(McpRegistryService.DEFAULT_REGISTRY_URL)
  }

  var mcpServersEnabled: Boolean
    get() = state.mcpServersEnabled
    set(value) {
      state.mcpServersEnabled = value
    }

  /** The registry the marketplace lists; the official one unless set. */
  var registryUrl: String
    get() = state.registryUrl ?: McpRegistryService.DEFAULT_REGISTRY_URL
    set(value) {
      state.registryUrl = value
    }

  val configFile: Path
    get() = PathManager.getConfigDir().resolve("mcp.json")

  /**
   * Reads from disk on every call, so edits made outside the IDE show up.
   */
  fun readConfigText(): String = if (Files.exists(configFile)) Files.readString(configFile) else "{\n  \"mcpServers\": {}\n}"

  /** The parsed mcp.json, or null if it is not valid. */
  fun readConfig(): McpServers? = runCatching { McpHostImpl.mcpJson.decodeFromString(McpServers.serializer(), readConfigText()) }.getOrNull()

  fun writeConfigText(text: String) {
    // writeString fails when the folder is missing, so the folder is created first.
    Files.createDirectories(configFile.parent)
    Files.writeString(configFile, text)
  }

  companion object {
    fun getInstance(): McpSettings = ApplicationManager.getApplication().getService(McpSettings::class.java)
  }
}
