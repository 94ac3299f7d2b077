// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.LocalFileSystem: the machine's real files.
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Path

abstract class LocalFileSystem : VirtualFileSystem() {
  override val protocol: String get() = PROTOCOL

  fun findFileByIoFile(file: File): VirtualFile? = findFileByPath(file.absolutePath)

  fun findFileByNioFile(file: Path): VirtualFile? = findFileByPath(file.toAbsolutePath().toString())

  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFileByIoFile(file)

  fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByNioFile(file)

  /**
   * Does nothing here, and the refreshAndFind calls skip refreshing, unlike the platform, which
   * reloads its view of the disk.
   */
  fun refreshFiles(files: Iterable<VirtualFile>) {}

  fun refreshIoFiles(files: Iterable<File>) {}

  fun addRootsToWatch(rootPaths: Collection<String>, watchRecursively: Boolean): Set<WatchRequest> = emptySet()

  fun removeWatchedRoots(watchRequests: Collection<WatchRequest>) {}

  interface WatchRequest {
    val rootPath: String
  }

  companion object {
    const val PROTOCOL = "file"
    const val PROTOCOL_PREFIX = "file://"

    @JvmStatic fun getInstance(): LocalFileSystem = standin.ide.LocalFileSystemImpl
  }
}
