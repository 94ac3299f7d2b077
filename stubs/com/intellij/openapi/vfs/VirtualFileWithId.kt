// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFileWithId: a file with a
// stable id (the local stand-in files have one).
package com.intellij.openapi.vfs

interface VirtualFileWithId {
  val id: Int
}
