// Stand-in for the IntelliJ Platform's com.intellij.history.integration.IdeaGateway.
package com.intellij.history.integration

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

class IdeaGateway {
  fun findVirtualFile(path: String): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(path)

  /** The stand-in's contents need no root entry. */
  fun createTransientRootEntryForPath(path: String, withContent: Boolean): Any? = null

  companion object {
    private val instance = IdeaGateway()

    @JvmStatic fun getInstance(): IdeaGateway = instance
  }
}
