// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFileUtil: virtual file helpers.
package com.intellij.openapi.vfs

object VirtualFileUtil {
  @JvmStatic fun isFile(file: VirtualFile): Boolean = file.isValid && !file.isDirectory

  /** The folder [name] under [parent], made when it is missing. */
  @JvmStatic
  fun findOrCreateDirectory(parent: VirtualFile, name: String): VirtualFile =
    parent.findChild(name)?.takeIf { it.isDirectory } ?: parent.createChildDirectory(VirtualFileUtil, name)
}
