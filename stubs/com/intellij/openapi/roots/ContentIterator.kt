// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.ContentIterator.
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile

fun interface ContentIterator {
  /** Returns false to stop the iteration. */
  fun processFile(fileOrDir: VirtualFile): Boolean
}
