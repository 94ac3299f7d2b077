// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.FilePath: a path in a repository,
// whether or not a file is there now.
package com.intellij.openapi.vcs

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

class FilePath(val path: String) {
  val name: String get() = path.substringAfterLast('/')

  val virtualFile: VirtualFile? get() = LocalFileSystem.getInstance().findFileByPath(path)

  override fun equals(other: Any?): Boolean = other is FilePath && other.path == path

  override fun hashCode(): Int = path.hashCode()

  override fun toString(): String = path
}
