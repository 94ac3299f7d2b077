package com.android.studio.ml.bot.history

import com.intellij.openapi.diagnostic.Logger
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps a list in the file at [path]: [persistWriter] writes it, [persistReader] reads it back. The file is
 * replaced whole (through a temporary file), so a crash while writing leaves the previous list.
 */
class HistoryPersister<T>(
  private val path: Path,
  private val identifier: String,
  private val persistWriter: (List<T>, BufferedOutputStream) -> Unit,
  private val persistReader: (BufferedInputStream) -> List<T>,
) {
  /** The list the file holds; empty when there is no file or it cannot be read. */
  fun readPersistedState(): List<T> {
    if (!Files.isRegularFile(path)) return emptyList()
    return try {
      Files.newInputStream(path).buffered().use(persistReader)
    } catch (e: Exception) {
      LOG.warn("$identifier: cannot read $path", e)
      emptyList()
    }
  }

  /**
   * Writes [persistState]'s list to the file on [dispatcher] now and each time it changes, while [scope] lasts (the
   * list may have changed since the file was read).
   */
  fun launchPersister(scope: CoroutineScope, persistState: StateFlow<List<T>>, dispatcher: CoroutineContext) {
    scope.launch {
      persistState.collect { list -> withContext(dispatcher) { write(list) } }
    }
  }

  private fun write(list: List<T>) {
    try {
      Files.createDirectories(path.parent)
      val temp = Files.createTempFile(path.parent, path.fileName.toString(), ".tmp")
      Files.newOutputStream(temp).buffered().use { persistWriter(list, it) }
      Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: Exception) {
      LOG.warn("$identifier: cannot write $path", e)
    }
  }

  private companion object {
    val LOG = Logger.getInstance(HistoryPersister::class.java)
  }
}
