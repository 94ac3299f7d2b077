// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VfsUtil.
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class VfsUtil : VfsUtilCore() {
  companion object {
    /**
     * refreshIfNeeded is ignored here, while the platform refreshes and looks again for a file it
     * does not know yet.
     */
    @JvmStatic fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(file)

    @JvmStatic fun findFile(file: Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file)

    @JvmStatic fun saveText(file: VirtualFile, text: String) = file.setBinaryContent(text.toByteArray(file.charset))

    @JvmStatic fun loadText(file: VirtualFile): String = file.readText()

    @JvmStatic fun getChildren(dir: VirtualFile): List<VirtualFile> = dir.children.toList()

    /** The children of [dir] that [filter] accepts. */
    @JvmStatic fun getChildren(dir: VirtualFile, filter: (VirtualFile) -> Boolean): List<VirtualFile> = dir.children.filter(filter)

    @JvmStatic fun createDirectoryIfMissing(path: String): VirtualFile? =
      LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectories(Path.of(path)))

    @JvmStatic fun createDirectoryIfMissing(parent: VirtualFile?, relativePath: String): VirtualFile? =
      createDirectoryIfMissing(if (parent == null) relativePath else parent.path + "/" + relativePath)

    /**
     * Does nothing in this stub, unlike the platform, which marks the files dirty and refreshes
     * them.
     */
    @JvmStatic fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile) {}

    @JvmStatic fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean) = VfsUtilCore.isAncestor(ancestor, file, strict)

    @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? = VfsUtilCore.getRelativePath(file, ancestor)

    @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile, separator: Char): String? = VfsUtilCore.getRelativePath(file, ancestor, separator)

    @JvmStatic fun virtualToIoFile(file: VirtualFile): File = VfsUtilCore.virtualToIoFile(file)
  }
}
