// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.ArchiveFileSystem: file systems of
// archive entries (jar files), which know the local archive file of an entry.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

abstract class ArchiveFileSystem : VirtualFileSystem() {
  /** The local archive file that holds [entry]. */
  abstract fun getLocalByEntry(entry: VirtualFile): VirtualFile?
}
