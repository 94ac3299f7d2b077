/*
 * Keeps a project's list of conversations in a state flow that starts as Loading and becomes
 * Loaded once the saved conversation folders under the storage path have been read. Conversations
 * that are created or imported go to the front of the list, and deletions remove them from it. A
 * coroutine started at construction first loads the list, then every five minutes asks each listed
 * conversation to evict itself. Each change to the list is followed by a call to the registered
 * listeners. Conversations move in and out of one JSON bundle with format version 2, and all
 * listed ones are shut down with saving on dispose.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.trajectory.Step
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The conversations of a project as loaded so far. */
sealed interface ConversationsState {
  /**
   * The state until the first load finishes; conversations() reads it as an empty list.
   */
  data object Loading : ConversationsState

  /**
   * Created and imported conversations are put in front; conversations read by load are appended
   * after the ones already present.
   */
  data class Loaded(val conversations: List<ConversationProxy>) : ConversationsState
}

/**
 * The conversations of a project (a project service): it loads the saved ones (only their
 * metadata until used), makes new ones, deletes them, and evicts idle ones from memory.
 */
class ConversationManager(private val project: Project, private val scope: CoroutineScope) : Disposable {
  /**
   * Passed to every proxy this manager creates, loads or imports.
   */
  private val clock: Clock = Clock.System
  /**
   * One environment shared by all conversations of this manager; it also supplies the storage path
   * provider.
   */
  private val environment: AgentEnvironment = DefaultAgentEnvironment(project)
  private val state = MutableStateFlow<ConversationsState>(ConversationsState.Loading)

  /**
   * Read-only view of state for callers.
   */
  val conversationsState: StateFlow<ConversationsState> = state

  /**
   * Computed again on each access from the environment's provider.
   */
  private val storageDir: Path
    get() = project.getConversationStorage(environment.conversationStoragePathProvider)

  init {
    // The loop lives as long as scope does, and the first eviction pass comes one period after
    // load returns.
    scope.launch {
      load()
      while (true) {
        delay(EVICTION_PERIOD)
        conversations().forEach { it.tryEvict() }
      }
    }
  }

  /**
   * Empty while still Loading, so lookups made before the first load finishes find nothing.
   */
  private fun conversations(): List<ConversationProxy> = (state.value as? ConversationsState.Loaded)?.conversations ?: emptyList()

  private suspend fun load() {
    val loaded =
      withContext(Dispatchers.IO) {
        val dir = storageDir
        // A missing storage folder gives no saved conversations rather than an error; folders that
        // fail to load are logged and skipped.
        if (!dir.isDirectory()) emptyList()
        else
          dir.listDirectoryEntries().filter { it.isDirectory() }.mapNotNull { conversationDir ->
            runCatching { ConversationProxy.load(conversationDir, project, environment, scope, clock) }
              .onFailure { LOG.warn("Could not read conversation in $conversationDir", it) }
              .getOrNull()
          }
      }
    // Assigned inside update, because update may run its lambda more than once; only the last
    // attempt's result is announced.
    var added = emptyList<ConversationProxy>()
    state.update { current ->
      val created = (current as? ConversationsState.Loaded)?.conversations ?: emptyList()
      // Drops saved conversations whose id is already listed, for example ones created during
      // loading or found again by retryLoad. If "a" is listed and the disk holds "a" and "b", only
      // "b" is added, after "a".
      added = loaded.filter { l -> created.none { it.id == l.id } }
      ConversationsState.Loaded(created + added)
    }
    // Listeners are called only after the state already contains the added conversations.
    added.forEach { c -> ConversationManagerListener.notify { onConversationLoaded(c) } }
  }

  /** Loads the saved conversations again. */
  fun retryLoad() {
    // Ids that are already listed are skipped, so a second load adds only conversations that are
    // not yet present.
    scope.launch { load() }
  }

  /** Makes a new conversation of [agentConfiguration]. */
  fun createConversation(agentConfiguration: AgentConfiguration = AgentConfigurations.default): ConversationProxy {
    val conversation = ConversationProxy.create(agentConfiguration, project, environment, scope, clock)
    // While still Loading, the list becomes just this conversation, and the later load appends the
    // saved ones after it.
    state.update { ConversationsState.Loaded(listOf(conversation) + ((it as? ConversationsState.Loaded)?.conversations ?: emptyList())) }
    ConversationManagerListener.notify { onConversationCreated(conversation) }
    return conversation
  }

  /** Makes a conversation of [agentConfiguration] on [scope] that stays out of this manager's list. */
  fun createDetachedConversation(agentConfiguration: AgentConfiguration, scope: CoroutineScope): DetachedConversation =
    DetachedConversation(ConversationProxy.create(agentConfiguration, project, environment, scope, clock), this)

  /**
   * Removes the folder only and leaves the list alone; DetachedConversation.close uses it for
   * conversations that are never listed.
   */
  internal suspend fun deleteStorage(id: String) {
    withContext(Dispatchers.IO) { storageDir.resolve(id).toFile().deleteRecursively() }
  }

  /**
   * Null when the id is unknown or loading has not finished.
   */
  fun getConversation(id: String): ConversationProxy? = conversations().find { it.id == id }

  /** A conversation without any query yet, made if there is none. */
  fun getOrCreateEmptyConversation(): ConversationProxy =
    conversations().firstOrNull { it.metadata.value.timestamps.lastUserQueryTime == 0L && !it.state.value.status.isRunning }
      ?: createConversation()

  /** Stops and forgets conversation [id] and deletes its saved files. */
  suspend fun deleteConversation(id: String) {
    // An unknown id returns without notifying anyone or touching the disk.
    val conversation = getConversation(id) ?: return
    // The conversation is stopped before it leaves the list and before its files are deleted.
    conversation.stop()
    state.update { ConversationsState.Loaded(conversations().filter { it.id != id }) }
    ConversationManagerListener.notify { onConversationDeleted(conversation) }
    // The folder is deleted last, after the listeners have been told.
    withContext(Dispatchers.IO) { storageDir.resolve(id).toFile().deleteRecursively() }
  }

  /** [conversation] as one JSON document (format version 2): its metadata and its steps. */
  suspend fun saveConversationBundle(conversation: Conversation): String {
    // Only a ConversationProxy can be bundled; any other Conversation fails the cast. The metadata
    // is one JSON text, and the steps are newline-separated JSON values.
    val (metadata, steps) = (conversation as ConversationProxy).getExportMetadataAndSteps()
    val json = TopLevelConversation.json
    return json.encodeToString(
      JsonObject.serializer(),
      buildJsonObject {
        put("formatVersion", 2)
        put("metadata", json.parseToJsonElement(metadata))
        // Blank lines are skipped, so a trailing newline adds nothing, and an empty steps text
        // gives an empty array.
        put("steps", JsonArray(steps.lines().filter { it.isNotBlank() }.map { json.parseToJsonElement(it) }))
      },
    )
  }

  /** Adds the conversation of a bundle made by [saveConversationBundle], under a new id; null if it cannot be read. */
  suspend fun importConversationBundle(bundle: String): Conversation? {
    val json = TopLevelConversation.json
    // Text that does not parse as a JSON object gives null.
    val root = runCatching { json.parseToJsonElement(bundle).jsonObject }.getOrNull() ?: return null
    // A missing "metadata" key throws inside runCatching, so it gives null, just as metadata that
    // fails to decode does.
    val metadata =
      runCatching { json.decodeFromJsonElement(PersistedMetadata.serializer(), root["metadata"]!!) }.getOrNull() ?: return null
    // A fresh id, so importing the same bundle twice gives two separate conversations.
    val id = java.util.UUID.randomUUID().toString()
    val dir = storageDir.resolve(id)
    withContext(Dispatchers.IO) {
      Files.createDirectories(dir)
      // The saved metadata carries the new id, so it matches the folder name.
      Files.writeString(dir.resolve("metadata.json"), json.encodeToString(PersistedMetadata.serializer(), metadata.copy(id = id)))
      // One step per line, ending with a newline; a missing or non-array "steps" value writes a
      // file with only that newline.
      Files.writeString(dir.resolve("steps.jsonl"), (root["steps"] as? JsonArray).orEmpty().joinToString("\n", postfix = "\n") { it.toString() })
    }
    // If loading the written folder gives null, the files stay on disk and the call returns null.
    val conversation = ConversationProxy.load(dir, project, environment, scope, clock) ?: return null
    state.update { ConversationsState.Loaded(listOf(conversation) + ((it as? ConversationsState.Loaded)?.conversations ?: emptyList())) }
    ConversationManagerListener.notify { onConversationLoaded(conversation) }
    return conversation
  }

  /** The steps of the conversation whose agent is running, for the supervisor. */
  fun runningTrajectorySteps(): List<Step>? =
    conversations().firstOrNull { it.state.value.status.isRunning }?.state?.value?.trajectory?.steps

  /** Saves the loaded conversations. */
  override fun dispose() {
    // runBlocking holds the disposing thread until every conversation has shut down with saving,
    // and runCatching keeps one failure from stopping the rest.
    runBlocking { conversations().forEach { runCatching { it.shutdown(true) } } }
  }

  companion object {
    private val LOG = Logger.getInstance(ConversationManager::class.java)
    private val EVICTION_PERIOD = 5.minutes

    /**
     * The manager is a project service, so there is one per project.
     */
    fun getInstance(project: Project): ConversationManager = project.getService(ConversationManager::class.java)
  }
}
