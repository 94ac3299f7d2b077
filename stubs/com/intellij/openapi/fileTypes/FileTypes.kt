// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.FileTypes: the well-known file types.
package com.intellij.openapi.fileTypes

object FileTypes {
  @JvmField val PLAIN_TEXT: FileType = FileTypeManager.getInstance().getFileTypeByExtension("txt")
  @JvmField val UNKNOWN: FileType = FileTypeManager.getInstance().getFileTypeByExtension("")
}
