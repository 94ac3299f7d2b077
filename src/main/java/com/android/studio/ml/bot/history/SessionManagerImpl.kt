/*
 * Manages chat sessions for each user and response mode in a project-level service. Session
 * metadata lives in StoredSessionsInfoStore, and each session's content lives in an "<id>.bin"
 * file under the project data directory. Listing sessions first migrates the old single-file
 * histories, guarded by a persisted flag, and then reconciles the store with the files on disk.
 * The filtered list is returned only after both steps. Creating and deleting a session update both
 * the store and the file, then announce the change on a shared flow. Every session load goes
 * through the private getSession, which times the connection and reports a metric.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.ChatSessionEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.ResponseMode
import com.google.common.hash.Hashing
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.notExists
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Service(Service.Level.PROJECT)
class SessionManagerImpl(
  private val project: Project,
  val coroutineScope: CoroutineScope,
  private val ioDispatcher: CoroutineDispatcher,
) : SessionManager {

  /**
   * Uses Dispatchers.IO as the dispatcher passed to Session.createConnection for every session
   * this service opens.
   */
  constructor(
    project: Project,
    coroutineScope: CoroutineScope,
  ) : this(project, coroutineScope, Dispatchers.IO)

  /**
   * With no replay, a collector only sees events emitted after it subscribes. The one-slot buffer
   * with DROP_OLDEST means tryEmit never fails or suspends; when a collector lags, the older
   * pending event is dropped.
   */
  private val _eventFlow =
    MutableSharedFlow<SessionManager.ModificationEvent>(
      replay = 0,
      extraBufferCapacity = 1,
      onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

  private val logger: Logger = Logger.getInstance(SessionManagerImpl::class.java)

  /**
   * Held only in memory, so reconciliation runs once per email and response mode for each instance
   * of this service.
   */
  private val cleanedUpKeys = mutableSetOf<Pair<String, ResponseMode>>()

  override val eventFlow: SharedFlow<SessionManager.ModificationEvent> = _eventFlow.asSharedFlow()

  /**
   * Produces a sortable prefix for session ids: year, month and day, a dash, then 24-hour hours,
   * minutes and seconds.
   */
  private val dateFormat = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

  /**
   * Backed by PropertiesComponent, so the value survives restarts. It reads false until migration
   * has finished once.
   */
  private var hasRestoredHistoryManagerSessions
    get() =
      PropertiesComponent.getInstance()
        .getBoolean(LEGACY_SESSION_RESTORED_KEY, /* defaultValue */ false)
    set(value) = PropertiesComponent.getInstance().setValue(LEGACY_SESSION_RESTORED_KEY, value)

  override fun availableSessions(
    user: SessionManager.User,
    responseMode: ResponseMode,
  ): List<SessionInfo> =
    measureTimedValue {
        // Migration adds store entries and writes their files before cleanup compares the two, so
        // migrated sessions are not treated as stale.
        migrateLegacyHistory(user)
        cleanupHistoryStorage(user, responseMode)

        val sessions =
          StoredSessionsInfoStore.getInstance(project)
            .state
            .sessions
            .filter { user.email == it.user && it.responseMode == responseMode }
            .map { it.sessionInfo }
        sessions
      }
      .let { (sessions, duration) ->
        MetricsReporter.getInstance()
          .logChatSessionEvent(ChatSessionEvent.List(responseMode, duration, sessions.size))
        sessions
      }

  override fun createSession(
    user: SessionManager.User,
    responseMode: ResponseMode,
    sessionTitle: String,
  ): Session? =
    try {
      val sessionsPath = constructSessionsStoragePath(user, responseMode)

      Files.createDirectories(sessionsPath)

      // The store entry is added before the file exists; if createFile throws, the entry is
      // removed again and no event is emitted.
      val sessionInfo = addSessionInfoToStore(sessionTitle, user.email, responseMode)

      try {
        // createFile throws if the file already exists. The timestamp-plus-UUID id keeps a new id
        // from matching an existing file.
        Files.createFile(sessionsPath.resolve("${sessionInfo.id}.bin"))
      } catch (e: IOException) {
        StoredSessionsInfoStore.getInstance(project).state.sessions.removeIf { it?.id == sessionInfo.id }
        throw e
      }

      _eventFlow.tryEmit(
        SessionManager.ModificationEvent.SessionCreated(user, responseMode, sessionInfo)
      )

      // Opens the file just created, so the caller receives a connected session rather than only
      // its metadata.
      getSession(user, sessionInfo)
    } catch (e: IOException) {
      // Catches IOExceptions from creating the directory or the file. No event was emitted in
      // either case.
      logger.warn("Failed to create Gemini session storage location.", e)
      null
    }

  override fun deleteSession(user: SessionManager.User, sessionInfo: SessionInfo) {
    // Without a response mode, the storage directory cannot be resolved, so nothing is removed.
    sessionInfo.responseMode
      ?: run {
        logger.warn("Provided session info has no response mode, cannot delete session.")
        return
      }

    val sessionsPath = constructSessionsStoragePath(user, sessionInfo.responseMode)
    val sessionFilePath = sessionsPath.resolve("${sessionInfo.id}.bin")

    val sessions = StoredSessionsInfoStore.getInstance(project).state.sessions
    // The predicate also purges null entries from the list, and purging those alone makes removed
    // true.
    val removed = sessions.removeIf { it == null || it.id == sessionInfo.id }
    if (!removed) {
      logger.warn(
        "Failed to remove session info, it may have already been removed. Id:" + sessionInfo.id
      )
    }

    // The deletion event is emitted only when the store changed. It uses "null" as the id when the
    // session has none.
    if (removed) {
      _eventFlow.tryEmit(
        SessionManager.ModificationEvent.SessionDeleted(
          user,
          sessionInfo.responseMode,
          sessionInfo.id ?: "null",
        )
      )
    }

    // The file is deleted whether or not a store entry was found, so a file without metadata is
    // still removed.
    if (sessionFilePath.exists()) {
      try {
        Files.delete(sessionFilePath)
      } catch (e: IOException) {
        logger.warn("Failed to delete session file for: $sessionInfo", e)
      }
    }
  }

  private fun formatTime(time: ZonedDateTime): String = time.format(dateFormat)

  private fun addSessionInfoToStore(
    sessionTitle: String,
    user: String,
    responseMode: ResponseMode,
  ): SessionInfo {
    // Uses the system default zone. The same instant feeds both the id prefix and the update
    // timestamp (as epoch milliseconds).
    val now = ZonedDateTime.now()

    val newSessionInfoState =
      StoredSessionsMetadataState.SessionInfoState().apply {
        id = "${formatTime(now)}-${UUID.randomUUID()}"
        title = sessionTitle
        this.responseMode = responseMode
        lastUpdateTimestamp = now.toInstant().toEpochMilli()
        this.user = user
      }

    StoredSessionsInfoStore.getInstance(project)
      .state
      .sessions
      .add(newSessionInfoState)

    return newSessionInfoState.sessionInfo
  }

  override fun getSession(user: SessionManager.User, sessionInfo: SessionInfo): Session? {
    val responseMode = sessionInfo.responseMode ?: return null

    return constructSessionsStoragePath(user, responseMode).resolve("${sessionInfo.id}.bin")?.let {
      getSession(it, sessionInfo)
    }
  }

  private fun getSession(storageFilePath: Path, sessionInfo: SessionInfo): Session? {
    // A missing file is reported as a Load event with no duration, zero entries and a reason
    // string.
    if (storageFilePath.notExists()) {
      logger.warn("Attempt to connect to a non-existent session storage file.")
      MetricsReporter.getInstance()
        .logChatSessionEvent(ChatSessionEvent.Load(sessionInfo.responseMode, null, 0, "session_storage_not_found"))
      return null
    }

    // Only the connection itself is timed. The entry count is read from the session's current
    // entries value once connected.
    return measureTimedValue { Session.createConnection(storageFilePath, sessionInfo, coroutineScope, ioDispatcher) }
      .let { (session, duration) ->
        MetricsReporter.getInstance()
          .logChatSessionEvent(
            ChatSessionEvent.Load(sessionInfo.responseMode, duration, session.entries.value.size)
          )
        session
      }
  }

  // Reconciles the stored session metadata with the session files present on disk.
  private fun cleanupHistoryStorage(user: SessionManager.User, responseMode: ResponseMode) {
    // The key is recorded before any work, so a failed directory listing is not retried while this
    // service lives.
    val key = user.email to responseMode
    if (key in cleanedUpKeys) return
    cleanedUpKeys.add(key)

    val sessionInfoStore = StoredSessionsInfoStore.getInstance(project)
    val sessionsInStore =
      sessionInfoStore.state.sessions
        .filter { user.email == it.user && it.responseMode == responseMode }
        .map { it.sessionInfo }

    val idsInStore = sessionsInStore.mapNotNull { it.id }.toSet()
    val historyPath = constructSessionsStoragePath(user, responseMode)
    // Without a directory there can be no files, so every store entry for this email and mode is
    // dropped.
    if (!historyPath.exists()) {
      sessionInfoStore.state.sessions.removeIf { user.email == it.user && it.responseMode == responseMode }
      return
    }

    val sessionFilesOnDisk =
      try {
        // The stream from Files.list holds a directory handle, and use closes it after copying the
        // paths.
        Files.list(historyPath).use { it.toList() }
      } catch (e: IOException) {
        logger.warn("Failed to list session files in $historyPath", e)
        return
      }

    // Only ".bin" files count, and the file name without the suffix is the id. For example,
    // "x.bin" maps to id "x".
    val sessionFilesByIdOnDisk =
      sessionFilesOnDisk
        .filter { it.fileName.toString().endsWith(".bin") }
        .associateBy { it.fileName.toString().removeSuffix(".bin") }
    val idsOnDisk = sessionFilesByIdOnDisk.keys

    // Example: with store ids {a, b} and disk ids {b, c}, a is stale and removed here, and c is
    // handled below.
    val staleIdsInStore = idsInStore - idsOnDisk
    if (staleIdsInStore.isNotEmpty()) {
      sessionInfoStore.state.sessions.removeIf { it.id in staleIdsInStore }
    }

    val unmatchedIdsOnDisk = idsOnDisk - idsInStore
    val fallbackTimestamp = Instant.now().toEpochMilli()
    val restoredSessionsData = mutableMapOf<String, Long>()

    // A non-empty unmatched file is restored with its last-modified time, or with the current time
    // if that cannot be read. An empty unmatched file is deleted. If the size cannot be read, the
    // file is skipped.
    unmatchedIdsOnDisk.forEach { id ->
      val file = sessionFilesByIdOnDisk[id] ?: return@forEach
      val restoredTimestamp =
        try {
          Files.getLastModifiedTime(file).toMillis()
        } catch (e: IOException) {
          logger.warn("Failed to read last modified time of session file: $file", e)
          fallbackTimestamp
        }

      try {
        if (Files.size(file) > 0) {
          restoredSessionsData[id] = restoredTimestamp
        } else {
          try {
            Files.delete(file)
          } catch (e: IOException) {
            logger.warn("Failed to delete empty, unmatched session file: $file", e)
          }
        }
      } catch (e: IOException) {
        logger.warn("Failed to read size of session file: $file", e)
      }
    }

    if (restoredSessionsData.isNotEmpty()) {
      // Hands over the id-to-timestamp map so the store can create entries for the restored files.
      sessionInfoStore.addRestoredIds(restoredSessionsData, responseMode, user)
    }
  }

  private fun migrateLegacyHistory(user: SessionManager.User) {
    if (hasRestoredHistoryManagerSessions) return

    ResponseMode.entries.forEach { responseMode ->
      val legacyHistoryPath = legacyHistoryPathByResponseMode(responseMode)
      if (legacyHistoryPath.exists()) {
        try {
          // An empty legacy file produces no session but is still deleted below. Each mode runs in
          // its own try, so one failure does not stop the other modes.
          Files.readAllBytes(legacyHistoryPath).takeIf { it.isNotEmpty() }?.let { fileContent ->
            val newSessionInfo =
              addSessionInfoToStore(
                "${responseMode.name} Mode thread",
                user.email,
                responseMode,
              )
            val newSessionFilePath =
              constructSessionsStoragePath(user, responseMode).resolve("${newSessionInfo.id}.bin")
            // Creates the user and mode directory, which may not exist yet on first use.
            newSessionFilePath.parent.createDirectories()
            Files.write(newSessionFilePath, fileContent)
          }
          Files.delete(legacyHistoryPath)
        } catch (e: IOException) {
          logger.warn("Failed to migrate legacy history for ${responseMode.name}", e)
        }
      }
    }

    // Set after the loop even when a mode logged a failure, so migration runs at most once while
    // the flag stays true.
    hasRestoredHistoryManagerSessions = true
  }

  private fun constructSessionsStoragePath(
    user: SessionManager.User,
    responseMode: ResponseMode,
  ): Path = constructSessionsStoragePath(getStorageDirectoryName(user), responseMode)

  /**
   * Resolves to <project data path>/history-storage/<user directory>/<response mode name>.
   */
  private fun constructSessionsStoragePath(
    userDirectoryName: String,
    responseMode: ResponseMode,
  ): Path =
    ProjectUtil.getProjectDataPath(project, HISTORY_STORAGE_ROOT_DIR)
      .resolve(userDirectoryName)
      .resolve(responseMode.name)

  companion object {
    const val HISTORY_STORAGE_ROOT_DIR = "history-storage"
    const val LEGACY_SESSION_RESTORED_KEY = "studio.ml.bot.history.legacySessionRestored"

    private fun getStorageDirectoryName(user: SessionManager.User): String =
      when (user) {
        is SessionManager.User.Authenticated -> sanitizeEmail(user.userInfo.email)
        SessionManager.User.Guest -> "guest"
      }

    // Replaces "@" with "at", keeps only letters and digits, and appends the SHA-256 hex of the
    // untouched email. For example, "a.b@c" and "ab@c" both reduce to "abatc", and the hash keeps
    // their directories distinct.
    private fun sanitizeEmail(email: String): String {
      val replaced = email.replace("@", "at")
      return replaced.filter { it.isLetterOrDigit() } + Hashing.sha256().hashString(email, StandardCharsets.UTF_8)
    }

    internal fun legacyHistoryPathByResponseMode(responseMode: ResponseMode): Path {
      // Lowercasing with Locale.US keeps the file name the same whatever the default locale's
      // casing rules are.
      val responseModeIdentifier = responseMode.name.lowercase(Locale.US)
      val geminiSystemHistoryPath =
        PathManager.getSystemDir().resolve("caches").resolve("gemini-$responseModeIdentifier-history.bin")
      return when (responseMode) {
        // For Chat, the older "studio-bot-history.bin" is preferred whenever it is readable.
        // Otherwise Chat uses "gemini-chat-history.bin".
        ResponseMode.Chat -> {
          val preGeminiSystemHistoryPath = PathManager.getSystemDir().resolve("caches").resolve("studio-bot-history.bin")
          if (preGeminiSystemHistoryPath.isReadable()) preGeminiSystemHistoryPath else geminiSystemHistoryPath
        }

        ResponseMode.Agent -> geminiSystemHistoryPath
      }
    }
  }
}
