/*
 * Keeps a checksum of file text for each tracked path, keyed by the normalized path, and records
 * which paths changed since the changes were last collected. Every read or write of the map and of
 * the dirty set happens while holding the lock on checksums. A change is marked dirty only when
 * the stored value actually differs or an entry is removed. getAndResetDirtyChecksums reports
 * these changes and clears them. refreshAll and refreshChangedFiles choose which paths to refresh
 * and pass them to refreshTrackedPaths, which brings the IDE's virtual file and open document in
 * line with disk before recomputing each checksum.
 */
package com.google.studiobot.agentsdk.io

import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.agentsdk.utils.isJarPath
import com.google.studiobot.agentsdk.utils.isJrtPath
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlin.coroutines.cancellation.CancellationException

/** Standard implementation of AgentDocumentTracker. */
class AgentDocumentTrackerImpl(initialChecksums: Map<String, Long> = emptyMap()) :
  AgentDocumentTracker {

  /**
   * Initial entries are copied in without being marked dirty. The lock on this map also guards
   * dirtyPaths.
   */
  private val checksums = initialChecksums.toMutableMap()
  /**
   * Holds paths whose checksum was set, changed or removed since the last
   * getAndResetDirtyChecksums call.
   */
  private val dirtyPaths = mutableSetOf<String>()

  override fun getChecksum(path: String): Long? {
    synchronized(checksums) { return checksums[AgentDocumentTracker.normalizePath(path)] }
  }

  override fun isTracked(path: String): Boolean {
    synchronized(checksums) { return checksums.containsKey(AgentDocumentTracker.normalizePath(path)) }
  }

  override fun setChecksum(path: String, checksum: Long) {
    // Paths for which isJarPath or isJrtPath holds are dropped here, so they never enter the map.
    if (isJarPath(path) || isJrtPath(path)) return

    val normalized = AgentDocumentTracker.normalizePath(path)
    synchronized(checksums) {
      val current = checksums[normalized]
      // Writing the same value again changes nothing. For example, setting 42 over a stored 42
      // adds no dirty entry.
      if (current == null || checksum != current) {
        checksums[normalized] = checksum
        dirtyPaths.add(normalized)
      }
    }
  }

  override fun removeChecksum(path: String) {
    val normalized = AgentDocumentTracker.normalizePath(path)
    synchronized(checksums) {
      // Removing an untracked path does nothing. A removed tracked path is marked dirty and is
      // later reported as -1.
      if (checksums.containsKey(normalized)) {
        checksums.remove(normalized)
        dirtyPaths.add(normalized)
      }
    }
  }

  override fun reset() {
    synchronized(checksums) {
      checksums.clear()
      dirtyPaths.clear()
    }
  }

  override suspend fun refreshAll(project: Project) {
    // The keys are copied under the lock so the suspending, I/O-heavy refresh runs without holding
    // it.
    val paths = synchronized(checksums) { checksums.keys.toList() }
    refreshTrackedPaths(paths)
  }

  override fun takeModificationSnapshot(): DocumentTrackerSnapshot {
    val time = System.currentTimeMillis()
    val paths = synchronized(checksums) { checksums.keys.toList() }
    // java.io.File.lastModified returns 0 for a missing file, so missing paths are stored with
    // timestamp 0.
    val timestamps =
      paths.associateWith { path ->
        val ioFile = java.io.File(path)
        ioFile.lastModified()
      }
    return DocumentTrackerSnapshot(time, timestamps)
  }

  override suspend fun refreshChangedFiles(project: Project, snapshot: DocumentTrackerSnapshot) {
    val toRefresh = mutableListOf<String>()
    val currentPaths = synchronized(checksums) { checksums.keys.toSet() }

    for ((path, oldTimestamp) in snapshot.timestamps) {
      val ioFile = java.io.File(path)
      val currentTimestamp = ioFile.lastModified()
      // Worked example: with a snapshot time of 10000 and an unchanged timestamp of 8000, the gap
      // is 2000, which is under 2500, so the path is still refreshed. With a timestamp of 7000 the
      // gap is 3000, so it is skipped.
      if (currentTimestamp != oldTimestamp) {
        toRefresh.add(path)
      } else if (snapshot.time - oldTimestamp < 2500) {
        // Files modified shortly before the snapshot are refreshed as well.
        toRefresh.add(path)
      }
    }

    // Paths tracked after the snapshot have no recorded timestamp, so they are always refreshed.
    for (path in currentPaths) {
      if (!snapshot.timestamps.containsKey(path)) {
        toRefresh.add(path)
      }
    }

    refreshTrackedPaths(toRefresh)
  }

  override fun getAllChecksums(): Map<String, Long> {
    synchronized(checksums) {
      return checksums.toMap()
    }
  }

  override fun getAndResetDirtyChecksums(): Map<String, Long> {
    synchronized(checksums) {
      if (dirtyPaths.isEmpty()) return emptyMap()
      // A dirty path that was removed from the map is reported as -1, the same value used for an
      // unreadable file.
      val result = dirtyPaths.associateWith { path: String -> checksums[path] ?: -1L }
      dirtyPaths.clear()
      return result
    }
  }

  private fun updateChecksum(path: String, newChecksum: Long) {
    val normalized = AgentDocumentTracker.normalizePath(path)
    synchronized(checksums) {
      // A -1 marks a missing or unreadable file. Checksums are recorded only for paths already
      // tracked, so refreshing an unknown path never starts tracking it.
      if (checksums.containsKey(normalized)) {
        val current = checksums[normalized]
        if (current == null || current != newChecksum) {
          checksums[normalized] = newChecksum
          dirtyPaths.add(normalized)
        }
      }
    }
  }

  /**
   * Null content and a failing checksum calculation both store -1.
   */
  private fun updateChecksumFromContent(path: String, content: String?) {
    if (content != null) {
      try {
        updateChecksum(path, AgentDocumentTracker.calculateChecksum(content))
      } catch (e: Throwable) {
        updateChecksum(path, -1L)
      }
    } else {
      updateChecksum(path, -1L)
    }
  }

  private fun forceVfsUpdate(
    virtualFile: VirtualFile,
    ioFile: java.io.File,
    preloadedBytes: ByteArray?,
    document: com.intellij.openapi.editor.Document?
  ) {
    // Callers that already read the bytes pass them in to avoid a second read. If reading fails,
    // the virtual file is left unchanged.
    val newBytes = preloadedBytes ?: try { ioFile.readBytes() } catch (e: Throwable) { null }
    if (newBytes != null) {
      invokeAndWaitIfNeeded {
        // The unsaved check runs again on the UI thread so disk bytes never overwrite unsaved
        // edits. The modification stamp argument is -1, and the timestamp comes from disk.
        if (document == null || !FileDocumentManager.getInstance().isDocumentUnsaved(document)) {
          runWriteAction {
            try {
              virtualFile.setBinaryContent(newBytes, -1, ioFile.lastModified())
            } catch (_: Exception) {}
          }
        }
      }
    }
  }

  private fun forceVfsDelete(virtualFile: VirtualFile) {
    invokeAndWaitIfNeeded {
      runWriteAction {
        // Failures while deleting are ignored, and the caller records -1.
        try { virtualFile.delete(null) } catch (_: Exception) {}
      }
    }
  }

  private suspend fun refreshTrackedPaths(paths: List<String>) {
    for (path in paths) {
      val virtualFile = findVirtualFile(path)
      // The path stays tracked but gets -1 while the file cannot be found.
      if (virtualFile == null || !virtualFile.exists()) {
        updateChecksum(path, -1L)
        continue
      }

      val document =
        readAction {
          FileDocumentManager.getInstance().getDocument(virtualFile)
        }

      if (document != null) {
        // Documents with unsaved edits are not reloaded, so their checksum reflects the text held
        // in memory.
        if (!FileDocumentManager.getInstance().isDocumentUnsaved(document)) {
          invokeAndWaitIfNeeded {
            // The unsaved state is checked again because it can change before the UI-thread block
            // runs.
            if (!FileDocumentManager.getInstance().isDocumentUnsaved(document)) {
              FileDocumentManager.getInstance().reloadFromDisk(document)
            }
          }

          if (!FileDocumentManager.getInstance().isDocumentUnsaved(document)) {
            val ioFile = java.io.File(path)
            if (ioFile.exists()) {
              // Comparing byte lengths is a cheap first test. Unequal lengths go straight to
              // forceVfsUpdate without reading the file.
              var diskContentMatches = ioFile.length() == virtualFile.length
              if (diskContentMatches) {
                val currentDocumentText = readAction { document.immutableCharSequence }
                // Compare disk text with the document, ignoring CR and BOM characters.
                diskContentMatches = try {
                  java.io.InputStreamReader(
                    java.io.FileInputStream(ioFile),
                    virtualFile.charset
                  ).use { reader ->
                    val buffer = CharArray(8192)
                    // Each character read from disk, other than CR and BOM, must equal the
                    // document character at the current offset. For example, disk text "a\r\nb"
                    // matches document "a\nb", ending with offset 3.
                    var read: Int = reader.read(buffer)
                    var offset = 0
                    var match = true
                    while (read != -1) {
                      for (idx in 0 until read) {
                        val ch = buffer[idx]
                        if (ch == '\r' || ch == '\uFEFF') continue
                        if (offset >= currentDocumentText.length || currentDocumentText[offset] != ch) {
                          match = false
                          break
                        }
                        offset++
                      }
                      if (!match) break
                      read = reader.read(buffer)
                    }
                    // Requiring offset to reach the document length rejects a document that has
                    // extra trailing text.
                    match && offset == currentDocumentText.length
                  }
                } catch (e: Throwable) {
                  false
                }
              }
              
              if (!diskContentMatches) {
                // The document is passed along so forceVfsUpdate repeats the unsaved check before
                // writing.
                forceVfsUpdate(virtualFile, ioFile, null, document)
              }
            } else {
              // The file is gone from disk but still present in the VFS, so the virtual file is
              // deleted.
              forceVfsDelete(virtualFile)
            }
          }
        }
          // A virtual file deleted or otherwise invalidated above is recorded as -1.
          if (!virtualFile.isValid) {
          updateChecksum(path, -1L)
          continue
        }
        
        val text = try {
          readAction {
              document.text
            }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Throwable) {
            null
        }
        updateChecksumFromContent(path, text)
      } else {
        val ioFile = java.io.File(path)
        // When no document is open, raw bytes are compared instead of text.
        if (!ioFile.exists()) {
          forceVfsDelete(virtualFile)
          updateChecksum(path, -1L)
          continue
        }

        var diskContentMatches = ioFile.length() == virtualFile.length
        var newBytes: ByteArray? = null
        if (diskContentMatches) {
          // The threshold is 2 MiB, which is 2097152 bytes.
          if (ioFile.length() > 2 * 1024 * 1024) {
            // Large files are compared as streams instead of being loaded whole.
            diskContentMatches = try {
              ioFile.inputStream().buffered().use { ioStream ->
                virtualFile.inputStream.buffered().use { vfsStream ->
                  var match = true
                  while (true) {
                    val b1 = ioStream.read()
                    val b2 = vfsStream.read()
                    // Both streams returning -1 together means every byte matched.
                    if (b1 != b2) {
                      match = false
                      break
                    }
                    if (b1 == -1) break
                  }
                  match
                }
              }
            } catch (e: Throwable) {
              false
            }
          } else {
            diskContentMatches = try {
              // The bytes are kept so forceVfsUpdate can reuse them. They stay null when the
              // lengths differ or the file is large.
              newBytes = ioFile.readBytes()
              newBytes.contentEquals(virtualFile.contentsToByteArray())
            } catch (e: Throwable) {
              false
            }
          }
        }
        if (!diskContentMatches) {
          forceVfsUpdate(virtualFile, ioFile, newBytes, null)
        }

        val text = try {
          readAction {
              // The text is loaded from the virtual file after any update, so the checksum follows
              // the synced content.
              com.intellij.openapi.vfs.VfsUtilCore.loadText(virtualFile)
          }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Throwable) {
          null
        }
        updateChecksumFromContent(path, text)
      }
    }
  }
}
