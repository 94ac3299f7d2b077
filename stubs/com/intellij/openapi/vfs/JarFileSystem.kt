// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.JarFileSystem: entries of jar files, by paths
// like /path/lib.jar!/pkg/Entry.class.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.ArchiveFileSystem
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipFile

class JarFileSystem private constructor() : ArchiveFileSystem() {
  override fun getLocalByEntry(entry: VirtualFile): VirtualFile? =
    LocalFileSystem.getInstance().findFileByPath(entry.path.substringBefore("!/"))

  /** The root of the jar file [file], when it is one. */
  fun getJarRootForLocalFile(file: VirtualFile): VirtualFile? =
    if (file.isDirectory || !file.name.endsWith(".jar")) null else findFileByPath(file.path + "!/")

  override val protocol: String
    get() = PROTOCOL

  /**
   * Opens the jar on every lookup and builds a new entry object each time, where the platform
   * hands out cached files.
   */
  override fun findFileByPath(path: String): VirtualFile? {
    val jarPath = path.substringBefore("!/")
    val entryPath = path.substringAfter("!/", "").trimEnd('/')
    val jar = File(jarPath)
    if (!jar.isFile) return null
    return runCatching {
        ZipFile(jar).use { zip ->
          if (entryPath.isEmpty()) return@use JarEntryFile(this, jar, "", true, 0L)
          val entry = zip.getEntry(entryPath) ?: zip.getEntry("$entryPath/") ?: return@use null
          JarEntryFile(this, jar, entryPath, entry.isDirectory, entry.size)
        }
      }
      .getOrNull()
  }

  private class JarEntryFile(
    override val fileSystem: JarFileSystem,
    private val jar: File,
    private val entryPath: String,
    override val isDirectory: Boolean,
    override val length: Long,
  ) : VirtualFile() {
    override val name: String
      get() = entryPath.substringAfterLast('/').ifEmpty { jar.name }

    override val path: String
      get() = "${jar.path.replace('\\', '/')}!/$entryPath"

    override val isValid: Boolean
      get() = jar.isFile

    override val isWritable: Boolean
      get() = false

    override val parent: VirtualFile?
      get() = if (entryPath.isEmpty()) null else fileSystem.findFileByPath(path.substringBeforeLast('/').let { if (it.endsWith("!")) "$it/" else it })

    /**
     * Always empty here, unlike the platform, where a directory inside an archive lists its
     * entries.
     */
    override val children: Array<VirtualFile>
      get() = emptyArray()

    override val timeStamp: Long
      get() = jar.lastModified()

    override fun contentsToByteArray(): ByteArray =
      ZipFile(jar).use { zip -> zip.getEntry(entryPath)?.let { zip.getInputStream(it).readBytes() } ?: ByteArray(0) }

    override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
      throw UnsupportedOperationException("$url is read-only")
  }

  companion object {
    const val PROTOCOL = "jar"
    private val instance = JarFileSystem()

    @JvmStatic fun getInstance(): JarFileSystem = instance
  }
}
