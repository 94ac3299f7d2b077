/*
 * Keeps agent permission decisions and the agent mode as prefixed string entries in an IDE
 * persistent state, with one shared in-memory map from id to PermissionState.
 * loadPermissionSettings fills that map from the stored entries on its first call after loadState.
 * When no entries exist, it first migrates a legacy auto-approve flag once. Each returned
 * PermissionSettings wraps the same shared map. storePermissionSettings copies a different map
 * into the shared one, then rewrites every entry. All access synchronizes on the shared map.
 */
package com.google.studiobot.agentsdk.permissions

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.annotations.TestOnly

@com.intellij.openapi.components.State(
  name = "PermissionPersistence",
  storages = [Storage("agent-permissions.xml")],
)
/**
 * Implementation of [PermissionPersistence] that stores the permission settings in
 * `agent-permissions.xml`.
 */
class PermissionPersistenceImpl :
  SimplePersistentStateComponent<PermissionPersistenceImpl.State>(State()),
  PermissionPersistence {

  /** State class to persist permission settings. */
  class State : BaseState() {
    internal var entries by map<String, String>()
    internal var agentMode by string()
  }

  /**
   * Clearing isLoaded makes the next loadPermissionSettings rebuild the shared map from the newly
   * loaded entries.
   */
  override fun loadState(state: State) {
    synchronized(sharedIdToState) {
      super.loadState(state)
      isLoaded = false
    }
  }

  /**
   * Every PermissionSettings gets this map by reference, so in-place edits are seen by all
   * holders; it is also the lock object.
   */
  private val sharedIdToState = ConcurrentHashMap<String, PermissionState>()
  private var isLoaded = false

  override fun loadPermissionSettings(
    parent: PermissionSettings?,
    project: Project?,
  ): PermissionSettings {
    synchronized(sharedIdToState) {
      if (!isLoaded) {
        val map = mutableMapOf<String, PermissionState>()
        // Migration runs only with no stored entries and the application-level flag unset, and the
        // flag is set before reading, so it happens at most once.
        if (state.entries.isEmpty()) {
          val properties = PropertiesComponent.getInstance()
          val migrationKey = "StudioBot.Agent.MigratedToPermissions"
          if (!properties.getBoolean(migrationKey, false)) {
            properties.setValue(migrationKey, true)
            val isAutoApprove = properties.getBoolean("StudioBot.Agent.isAutoApprove", false)
            if (isAutoApprove) {
              map[SharedPermissions.WRITE_PROJECT_FILE_PERMISSION.id] =
                PermissionState.STATE_APPROVED
              map[SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION.id] =
                PermissionState.STATE_APPROVED
            }
          }
        }
        // Entries that fail to parse are skipped.
        state.entries
          .mapNotNull { (id, value) ->
            runCatching {
                // The prefix picks the parser, e.g. "files:abc" goes to
                // FilePermissionState.fromSerializedString("abc") and a value with no prefix goes
                // to SimplePermissionState; a parse exception leaves that id out.
                map[id] =
                  when {
                    value.startsWith(URLS_KEY) -> UrlPermissionState.fromSerializedString(value.removePrefix(URLS_KEY))
                    value.startsWith(FILES_KEY) -> FilePermissionState.fromSerializedString(value.removePrefix(FILES_KEY))
                    value.startsWith(MCP_KEY) -> McpPermissionState.fromSerializedString(value.removePrefix(MCP_KEY))
                    value.startsWith(EXECUTE_KEY) -> ExecutePermissionState.fromSerializedString(value.removePrefix(EXECUTE_KEY))
                    else -> SimplePermissionState.fromSerializedString(value)
                  }
              }
              .getOrNull()
          }
        // Removing stale keys and then calling putAll keeps the same map instance that earlier
        // PermissionSettings already hold.
        sharedIdToState.keys.subtract(map.keys).forEach { sharedIdToState.remove(it) }
        sharedIdToState.putAll(map)
        isLoaded = true
      }
      val policy = PermissionPolicy.getPolicy(project)
      // A missing or unrecognized mode id falls back to defaultAgentMode.
      val mode =
        state.agentMode
          ?.let { modeId ->
            PermissionPolicy.AgentMode.entries.find { it.id == modeId }
              ?: PermissionPolicy.defaultAgentMode
          } ?: PermissionPolicy.defaultAgentMode
      return PermissionSettings(
        idToState = sharedIdToState,
        parent = parent,
        policy = policy,
        project = project,
        agentMode = mode,
      )
    }
  }

  override fun storePermissionSettings(settings: PermissionSettings) {
    synchronized(sharedIdToState) {
      // Settings that already wrap the shared map need no merge; otherwise the shared map is made
      // to mirror theirs and counts as loaded.
      if (settings.idToState !== sharedIdToState) {
        sharedIdToState.keys.subtract(settings.idToState.keys).forEach {
          sharedIdToState.remove(it)
        }
        sharedIdToState.putAll(settings.idToState)
        isLoaded = true
      }
      // Entries are rebuilt from scratch so that ids removed from the map are not kept on disk.
      state.entries.clear()
      state.agentMode = settings.agentMode.id
      sharedIdToState.forEach { (id, permissionState) ->
        val prefix =
          when (permissionState) {
            is SimplePermissionState -> ""
            is FilePermissionState -> FILES_KEY
            is McpPermissionState -> MCP_KEY
            is ExecutePermissionState -> EXECUTE_KEY
            is UrlPermissionState -> URLS_KEY
          }
        // For example, an McpPermissionState is written as "tools:" plus its serialized form,
        // which the prefix checks in loadPermissionSettings read back.
        state.entries[id] = prefix + permissionState.toSerializedString()
      }
      // Bumping the count marks the state as changed, since the entries map was mutated in place
      // rather than reassigned.
      state.intIncrementModificationCount()
    }
  }

  @TestOnly
  override fun clearCache() {
    synchronized(sharedIdToState) {
      // Only the in-memory cache is dropped, so the next load re-reads the stored entries.
      isLoaded = false
      sharedIdToState.clear()
    }
  }

  @TestOnly
  override fun clearMemory() {
    synchronized(sharedIdToState) {
      isLoaded = false
      sharedIdToState.clear()
      // Unlike clearCache, this also erases the stored entries.
      state.entries.clear()
    }
  }

  private companion object {
    const val URLS_KEY = "urls:"
    const val FILES_KEY = "files:"
    const val MCP_KEY = "tools:"
    const val EXECUTE_KEY = "commands:"
  }
}
