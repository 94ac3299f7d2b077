package com.android.studio.ml.bot.history

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.proto.parseBotHistoryEntry
import com.android.studio.ml.proto.toJsonLine
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One chat session: its entries in memory and in its storage file, where every entry that can be
 * stored is appended as one line.
 */
class Session private constructor(
  private val storageFile: Path,
  val sessionInfo: SessionInfo,
  initialEntries: List<SmlConversation>,
  scope: CoroutineScope,
  ioDispatcher: CoroutineDispatcher,
) {
  private val _entries = MutableStateFlow(initialEntries)
  val entries: StateFlow<List<SmlConversation>> = _entries.asStateFlow()

  private val pendingWrites = Channel<String>(Channel.UNLIMITED)

  init {
    scope.launch(ioDispatcher) {
      for (line in pendingWrites) {
        try {
          Files.writeString(storageFile, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        } catch (e: Exception) {
          logger.warn("Failed to write chat history entry to $storageFile", e)
        }
      }
    }
  }

  /** The file the session's entries are stored in. */
  val storagePath: Path
    get() = storageFile

  /** Checksums of the files the agent has read in this session, by path. */
  val agentDocumentChecksums: Map<String, Long>
    get() =
      buildMap {
        for (entry in _entries.value) {
          when (entry) {
            is SmlConversation.ToolCallResponseChunk -> putAll(entry.toolCallMetadata.fileChecksums)
            is SmlConversation.RestoredToolCallChunk -> putAll(entry.toolCallMetadata.fileChecksums)
            else -> Unit
          }
        }
      }

  /** Adds [entry] to the session; it is stored unless it has no stored form (a running tool call). */
  fun addEntry(entry: SmlConversation) {
    _entries.update { it + entry }
    sessionInfo.state.lastUpdateTimestamp = System.currentTimeMillis()
    BotHistoryProto.toEntry(entry)?.let { pendingWrites.trySend(it.toJsonLine()) }
  }

  companion object {
    private val logger = Logger.getInstance(Session::class.java)

    /** Opens the session stored in [path], reading back the entries it holds. */
    fun createConnection(
      path: Path,
      sessionInfo: SessionInfo,
      scope: CoroutineScope,
      ioDispatcher: CoroutineDispatcher,
    ): Session {
      val entries =
        if (Files.exists(path)) {
          Files.readAllLines(path).filter { it.isNotBlank() }.mapNotNull { line ->
            try {
              BotHistoryProto.fromEntry(parseBotHistoryEntry(line))
            } catch (e: Exception) {
              logger.warn("Skipping a chat history entry that cannot be read", e)
              null
            }
          }
        } else emptyList()
      return Session(path, sessionInfo, entries, scope, ioDispatcher)
    }
  }
}
