// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFileSystem.
package com.intellij.openapi.vfs

abstract class VirtualFileSystem {
  abstract val protocol: String

  abstract fun findFileByPath(path: String): VirtualFile?

  open fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  /**
   * Does nothing here, while platform file systems refresh.
   */
  open fun refresh(asynchronous: Boolean) {}

  open val isReadOnly: Boolean get() = false
}
