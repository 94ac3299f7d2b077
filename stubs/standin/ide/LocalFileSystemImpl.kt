// The stand-in IDE's local file system: one LocalVirtualFile per real path; writes through it go to disk
// and are published on VirtualFileManager.VFS_CHANGES.
package standin.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

object LocalFileSystemImpl : LocalFileSystem() {
  private val files = ConcurrentHashMap<Path, LocalVirtualFile>()
  private val byId = ConcurrentHashMap<Int, LocalVirtualFile>()

  override fun findFileByPath(path: String): VirtualFile? {
    if (path.isEmpty()) return null
    val p = runCatching { Path.of(path).toAbsolutePath().normalize() }.getOrNull() ?: return null
    return if (Files.exists(p)) fileFor(p) else null
  }

  internal fun fileFor(path: Path): LocalVirtualFile = files.computeIfAbsent(path) { LocalVirtualFile(it).also { f -> byId[f.id] = f } }

  fun findById(id: Int): VirtualFile? = byId[id]

  internal fun publish(events: List<VFileEvent>) {
    val bus = runCatching { ApplicationManager.getApplication().messageBus }.getOrNull() ?: return
    bus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(events)
  }

  /** Published while the files still have their old content (Local History reads it). */
  internal fun publishBefore(events: List<VFileEvent>) {
    val bus = runCatching { ApplicationManager.getApplication().messageBus }.getOrNull() ?: return
    bus.syncPublisher(VirtualFileManager.VFS_CHANGES).before(events)
  }

  internal fun forget(path: Path) {
    files.keys.filter { it.startsWith(path) }.forEach { files.remove(it) }
  }
}

class LocalVirtualFile internal constructor(private val nioPath: Path) : VirtualFile(), com.intellij.openapi.vfs.VirtualFileWithId {
  /**
   * The id is the path's hash code, not a persistent file record's id as in the platform.
   */
  override val id: Int = nioPath.hashCode()
  override val name: String get() = nioPath.fileName?.toString() ?: nioPath.toString()
  override val path: String get() = nioPath.toString().replace('\\', '/')
  override val fileSystem get() = LocalFileSystemImpl
  override val isDirectory: Boolean get() = Files.isDirectory(nioPath)
  override val isValid: Boolean get() = Files.exists(nioPath)
  override val isWritable: Boolean get() = Files.isWritable(nioPath)
  override val isInLocalFileSystem: Boolean get() = true
  override val parent: VirtualFile? get() = nioPath.parent?.let { LocalFileSystemImpl.fileFor(it) }
  override val children: Array<VirtualFile>
    get() = if (!isDirectory) emptyArray() else
      Files.list(nioPath).use { s -> s.sorted().map { LocalFileSystemImpl.fileFor(it) as VirtualFile }.toList().toTypedArray() }
  override val length: Long get() = if (isValid && !isDirectory) Files.size(nioPath) else 0
  override val timeStamp: Long get() = if (isValid) Files.getLastModifiedTime(nioPath).toMillis() else 0

  override fun findChild(name: String): VirtualFile? = nioPath.resolve(name).takeIf { Files.exists(it) }?.let { LocalFileSystemImpl.fileFor(it) }

  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

  /**
   * The new stamps are ignored here; the platform applies them to the file.
   */
  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream = object : ByteArrayOutputStream() {
    override fun close() {
      val events = listOf(VFileContentChangeEvent(requestor, this@LocalVirtualFile))
      LocalFileSystemImpl.publishBefore(events)
      Files.write(nioPath, toByteArray())
      LocalFileSystemImpl.publish(events)
    }
  }

  /**
   * An existing child is kept and announced as created, where the platform throws; no before-event
   * is published.
   */
  override fun createChildData(requestor: Any?, name: String): VirtualFile {
    val child = nioPath.resolve(name)
    if (!Files.exists(child)) Files.createFile(child)
    LocalFileSystemImpl.publish(listOf(VFileCreateEvent(requestor, this, name, false)))
    return LocalFileSystemImpl.fileFor(child)
  }

  override fun createChildDirectory(requestor: Any?, name: String): VirtualFile {
    val child = Files.createDirectories(nioPath.resolve(name))
    LocalFileSystemImpl.publish(listOf(VFileCreateEvent(requestor, this, name, true)))
    return LocalFileSystemImpl.fileFor(child)
  }

  override fun delete(requestor: Any?) {
    val event = VFileDeleteEvent(requestor, this)
    if (Files.isDirectory(nioPath)) nioPath.toFile().deleteRecursively() else Files.deleteIfExists(nioPath)
    LocalFileSystemImpl.forget(nioPath)
    LocalFileSystemImpl.publish(listOf(event))
  }

  /**
   * A new object stands for the renamed file and an existing target is replaced; the platform
   * renames this object in place and refuses a taken name.
   */
  override fun rename(requestor: Any?, newName: String) {
    val old = name
    Files.move(nioPath, nioPath.resolveSibling(newName), StandardCopyOption.REPLACE_EXISTING)
    LocalFileSystemImpl.forget(nioPath)
    LocalFileSystemImpl.publish(listOf(VFilePropertyChangeEvent(requestor, LocalFileSystemImpl.fileFor(nioPath.resolveSibling(newName)), "name", old, newName)))
  }

  /**
   * Announced as a creation in the new parent, where the platform publishes a VFileMoveEvent.
   */
  override fun move(requestor: Any?, newParent: VirtualFile) {
    Files.move(nioPath, newParent.toNioPath().resolve(name), StandardCopyOption.REPLACE_EXISTING)
    LocalFileSystemImpl.forget(nioPath)
    LocalFileSystemImpl.publish(listOf(VFileCreateEvent(requestor, newParent, name, false)))
  }

  override fun toNioPath(): Path = nioPath

  override fun equals(other: Any?) = other is LocalVirtualFile && other.nioPath == nioPath

  override fun hashCode() = nioPath.hashCode()
}
