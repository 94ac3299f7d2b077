package com.android.studio.ml.bot.diff.ephemeral

import com.android.studio.ml.util.createCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.application
import io.ktor.util.collections.ConcurrentSet
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages the lifecycle of ephemeral files and their synchronization with the file system.
 *
 * This service is responsible for creating and caching [LightVirtualFile] instances for a given
 * real file path. It ensures that only one virtual file exists per real path and sets up
 * bidirectional synchronization between the virtual file and the actual file on disk.
 */
@Service(Service.Level.PROJECT)
class EphemeralFileManager(private val project: Project) : Disposable {

  private val managedFilesCache = ConcurrentHashMap<Path, WeakReference<LightVirtualFile>>()
  private val inboundListeners = ConcurrentHashMap<Path, InboundSyncListener>()
  private val inboundListenersAttachedToDocuments: MutableSet<InboundSyncListener> =
    ConcurrentSet()
  private val isSyncingMap = ConcurrentHashMap<Path, AtomicBoolean>()

  init {
    // Connected with this as parent, so the subscription ends when the service is disposed.
    project.messageBus.connect(this).subscribe(
      FileEditorManagerListener.FILE_EDITOR_MANAGER,
      object : FileEditorManagerListener {
        override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
          // attachDocumentListener returns early for paths with no live ephemeral file, so
          // unrelated files are untouched.
          file.toNioPathOrNull()?.let { attachDocumentListener(it) }
        }

        override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
          file.toNioPathOrNull()?.let { detachDocumentListener(file) }
        }
      }
    )
  }

  companion object {
    /**
     * Gets the project-specific singleton instance of the [EphemeralFileManager].
     *
     * @param project The project for which to get the service.
     * @return The [EphemeralFileManager] instance.
     */
    fun getInstance(project: Project): EphemeralFileManager {
      return project.service<EphemeralFileManager>()
    }
  }

  /**
   * Creates an ephemeral [LightVirtualFile] for the given real file path.
   *
   * This is a convenience overload that converts the string path to a [Path] and calls the main
   * internal [createEphemeralFile] logic.
   *
   * @param realFilePath The string representation of the absolute path of the file.
   * @return A cached or new instance of [LightVirtualFile].
   */
  fun createEphemeralFile(realFilePath: String): LightVirtualFile =
    createEphemeralFile(Path.of(realFilePath))

  /**
   * Creates an ephemeral [LightVirtualFile] from a real [VirtualFile].
   *
   * @param realFile The real file on disk.
   * @return A cached or new instance of [LightVirtualFile].
   */
  fun createEphemeralFile(realFile: VirtualFile): LightVirtualFile =
    createEphemeralFile(realFile.toNioPath())

  /**
   * The internal implementation for creating an ephemeral file. It creates a [LightVirtualFile] and
   * sets up bidirectional synchronization between this in-memory file and the actual file on disk.
   *
   * @param realFilePath The absolute path of the file on the local file system.
   * @return A cached or new instance of [LightVirtualFile].
   */
  private fun createEphemeralFile(realFilePath: Path): LightVirtualFile {
    // Held weakly, so the same instance comes back only while something still references it; once
    // collected, a fresh file is built.
    managedFilesCache[realFilePath]?.get()?.let {
      return it
    }

    // If we get here, we need to create the file.
    val initialContent = if (Files.exists(realFilePath)) {
      realFilePath.readText(Charsets.UTF_8)
    } else {
      ""
    }
    val lightFileType = FileTypeManager.getInstance().getFileTypeByFileName(realFilePath.name)
    val lightFile = LightVirtualFile(realFilePath.name, lightFileType, initialContent).apply {
      // Matches the UTF-8 used to read the initial content.
      charset = Charsets.UTF_8
    }
    val document = checkNotNull(FileDocumentManager.getInstance().getDocument(lightFile)) {
      "Could not get a document for a new LightVirtualFile"
    }

    // computeIfAbsent keeps one flag per path, shared by every listener for that path, including
    // any made after the light file is rebuilt.
    val isSyncing = isSyncingMap.computeIfAbsent(realFilePath) { AtomicBoolean() }

    // Sync light to disk
    document.addDocumentListener(OutboundSyncListener(realFilePath, isSyncing), this)

    // Sync disk to light
    InboundSyncListener(document, realFilePath, isSyncing, this).let { listener ->
      project.messageBus.connect(this)
        .subscribe(VirtualFileManager.VFS_CHANGES, listener)
    }

    // Cache a LightVirtualFile associated with this realFilePath.
    managedFilesCache[realFilePath] = WeakReference(lightFile)

    // A listener kept from a collected light file still writes to its old document, so it goes.
    LocalFileSystem.getInstance().findFileByNioFile(realFilePath)?.let { detachDocumentListener(it) }
    inboundListeners.remove(realFilePath)

    // If the real document is already loaded, then attach the listener
    attachDocumentListener(realFilePath)
    return lightFile
  }

  /**
   * Creates (if needed) and attaches an inbound listener to the real file's loaded document.
   * Called from the fileOpened() callback and after an ephemeral file is created.
   */
  private fun attachDocumentListener(path: Path) {
    val lightFile = managedFilesCache[path]?.get() ?: return
    val document =
      FileDocumentManager.getInstance().getDocument(lightFile) ?: return
    val realFile = LocalFileSystem.getInstance().findFileByNioFile(path) ?: return
    // Uses only an already loaded real document and never forces a load; if none is loaded yet,
    // fileOpened attaches the listener later.
    val realDocument =
      FileDocumentManager.getInstance().getCachedDocument(realFile) ?: return
    val isSyncing = isSyncingMap[path] ?: return
    // Reuses one listener per path, so the attached-set check above matches it across calls.
    val listeners =
      inboundListeners.getOrPut(path) { InboundSyncListener(document, path, isSyncing, this) }

    // Both fileOpened and file creation call this, so the set stops one listener from being added
    // twice to the same document.
    if (listeners in inboundListenersAttachedToDocuments)
    {
      // Listener already attached
      return
    }
    realDocument.addDocumentListener(listeners)
    inboundListenersAttachedToDocuments.add(listeners)
  }

  private fun detachDocumentListener(realFile: VirtualFile) {
    val listeners = inboundListeners[realFile.toNioPath()] ?: return
    // remove returns false when nothing is attached, so a close without a matching attach removes
    // nothing.
    if (!inboundListenersAttachedToDocuments.remove(listeners)) {
      return
    }
    val document = FileDocumentManager.getInstance().getDocument(realFile) ?: return
    document.removeDocumentListener(listeners)
  }

  override fun dispose() {
    // Listeners and bus connections registered with this as parent are released by the platform on
    // disposal.
    managedFilesCache.clear()
    inboundListeners.clear()
    isSyncingMap.clear()
  }

  /**
   * Listens for changes in the ephemeral file's document and syncs them to the real file on disk.
   *
   * @param realFilePath The absolute path of the file on the local file system that this listener
   *   will write to.
   * @param isSyncing Shared flag that suppresses feedback between the sync directions.
   */
  private class OutboundSyncListener(
    private val realFilePath: Path,
    private val isSyncing: AtomicBoolean
  ) : DocumentListener {

    override fun documentChanged(event: DocumentEvent) {

      // Only run in a write action.
      application.runWriteAction {
        // Skips the write while inbound sync holds the flag, so text pushed from disk into this
        // document is not echoed back to disk.
        if (!isSyncing.compareAndSet(false, true)) return@runWriteAction

        try {
          // If the document is empty, delete the real file. Otherwise, write its content.
          if (event.document.text.isEmpty()) {
            // An empty document deletes the real file, matching creation and inbound reads, which
            // treat a missing file as empty text.
            LocalFileSystem.getInstance().findFileByNioFile(realFilePath)?.delete(this)
          } else {
            val parentDir =
              VfsUtil.createDirectoryIfMissing(
                realFilePath.parent.toString()
              )
                ?: throw IOException("Could not create parent directory")
            val realFile = parentDir.findOrCreateChildData(this, realFilePath.name)
            // Encodes with the real file's own charset.
            realFile.setBinaryContent(event.document.text.toByteArray(realFile.charset))
          }
          // Look up the file again, refreshing the VFS if needed.
          VfsUtil.findFileByIoFile(realFilePath.toFile(), true)
        } finally {
          // Cleared in finally so a failed write cannot leave the flag set and stall sync in both
          // directions for this path.
          isSyncing.set(false)
        }
      }
    }
  }

  /**
   * A combined VFS and DocumentListener that watches for external changes to the real file and
   * syncs them to the in-memory ephemeral file's document.
   */
  private class InboundSyncListener(private val placeholderDocument: Document, private val realFilePath: Path,
    private val isSyncing: AtomicBoolean,
    parentDisposable: Disposable,
  ) : BulkFileListener, DocumentListener {

    /**
     * Conflated, so a burst of updates keeps only the newest content; the coroutine below applies
     * just the latest text, not each step.
     */
    private val updatesChannel = Channel<String>(Channel.CONFLATED)

    init {
      // For each identified update, coalesce into one EDT write action
      parentDisposable.createCoroutineScope().launch {
        for (content in updatesChannel) {
          // The document may only change on the EDT inside a write action.
          withContext(Dispatchers.EDT) {
            // Raised before setText so this document's OutboundSyncListener and the inbound checks
            // below ignore the change it causes.
            isSyncing.set(true)
            try {
              application.runWriteAction {
                placeholderDocument.setText(content)
              }
            }
            finally {
              isSyncing.set(false)
            }
          }
        }
      }
    }

    override fun after(events: List<VFileEvent>) {
      // Ignores VFS events caused by the outbound write for this path.
      if (isSyncing.get()) {
        return
      }
      for (event in events) {
        // Only events for exactly this path count; all others in the batch are skipped.
        if (Path.of(event.path) == realFilePath) {
          // A deleted file maps to "", the same content that makes the outbound side delete it.
          val newContent = if (Files.exists(realFilePath)) {
            realFilePath.readText(Charsets.UTF_8)
          } else {
            ""
          }

          // trySend on a conflated channel does not suspend; it replaces any value not yet
          // consumed.
          updatesChannel.trySend(newContent)
        }
      }
    }

    override fun documentChanged(event: DocumentEvent) {
      if (isSyncing.get()) {
        return
      }
      val newContent = event.document.text
      updatesChannel.trySend(newContent)
    }
  }
}
