package com.google.studiobot.agentsdk.io

import com.intellij.openapi.project.Project
import java.io.File
import java.util.zip.CRC32

/**
 * Keeps a checksum of each file the agent read or wrote, so a tool can tell whether someone else
 * changed the file since; refreshing reloads the IDE's view of files changed on disk.
 */
interface AgentDocumentTracker {
  fun getChecksum(path: String): Long?

  fun isTracked(path: String): Boolean

  fun setChecksum(path: String, checksum: Long)

  fun removeChecksum(path: String)

  fun reset()

  suspend fun refreshAll(project: Project)

  fun takeModificationSnapshot(): DocumentTrackerSnapshot

  suspend fun refreshChangedFiles(project: Project, snapshot: DocumentTrackerSnapshot)

  fun getAllChecksums(): Map<String, Long>

  /** The checksums changed since the last call (-1 for removed paths). */
  fun getAndResetDirtyChecksums(): Map<String, Long>

  companion object {
    /** The absolute form of [path] with `/` separators and without `.` or `..` parts. */
    fun normalizePath(path: String): String = File(path).absoluteFile.normalize().path.replace('\\', '/')

    /** The checksum of a file's text; line separators do not count. */
    fun calculateChecksum(text: CharSequence): Long =
      CRC32().apply { update(text.toString().replace("\r\n", "\n").toByteArray(Charsets.UTF_8)) }.value
  }
}

/** The modification times of the tracked files at [time]. */
data class DocumentTrackerSnapshot(val time: Long, val timestamps: Map<String, Long>)
