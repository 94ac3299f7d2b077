package com.google.aiplugin.agents.tools.write

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.io.IOException

/** Creates the empty file at [absolutePath] and its missing parent folders; null if the path has no parent. */
@Throws(IOException::class)
internal suspend fun createFile(fileSystem: VirtualFileSystem, absolutePath: String): VirtualFile? {
  val file = File(absolutePath)
  val parentPath = file.parentFile?.path ?: return null
  return writeAction {
    val parent = fileSystem.findFileByPath(parentPath) ?: VfsUtil.createDirectoryIfMissing(parentPath) ?: throw IOException("cannot create $parentPath")
    parent.findChild(file.name) ?: parent.createChildData(null, file.name)
  }
}
