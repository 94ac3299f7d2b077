// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFileManager: finds files by URL and
// carries the VFS_CHANGES topic on which file changes are published.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.util.messages.Topic
import java.nio.file.Path

open class VirtualFileManager {
  /**
   * Only the local file system is known here, so jar and other URLs find nothing, unlike the
   * platform, which looks up any registered protocol.
   */
  fun getFileSystem(protocol: String?): VirtualFileSystem? = if (protocol == null || protocol == LocalFileSystem.PROTOCOL) LocalFileSystem.getInstance() else null

  fun findFileByUrl(url: String): VirtualFile? {
    val protocol = url.substringBefore("://", "")
    return getFileSystem(protocol.ifEmpty { null })?.findFileByPath(url.substringAfter("://"))
  }

  fun refreshAndFindFileByUrl(url: String): VirtualFile? = findFileByUrl(url)

  fun findFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

  fun refreshAndFindFileByNioPath(path: Path): VirtualFile? = findFileByNioPath(path)

  fun findFileById(id: Int): VirtualFile? = standin.ide.LocalFileSystemImpl.findById(id)

  fun syncRefresh(): Long = 0

  fun asyncRefresh(): Long = 0

  fun asyncRefresh(postAction: Runnable?): Long = 0L.also { postAction?.run() }

  companion object {
    @JvmField val VFS_CHANGES: Topic<BulkFileListener> = Topic("NewVirtualFileSystem changes", BulkFileListener::class.java)

    private val instance = VirtualFileManager()

    @JvmStatic fun getInstance(): VirtualFileManager = instance

    @JvmStatic fun constructUrl(protocol: String, path: String): String = "$protocol://$path"

    @JvmStatic fun extractPath(url: String): String = url.substringAfter("://")

    @JvmStatic fun extractProtocol(url: String): String? = url.substringBefore("://", "").ifEmpty { null }
  }
}
