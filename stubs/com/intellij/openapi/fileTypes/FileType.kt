// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.FileType.
package com.intellij.openapi.fileTypes

import javax.swing.Icon

interface FileType {
  val name: String
  /**
   * Description, icon and binary flag have defaults here, while the platform's interface leaves
   * them for each file type to implement.
   */
  val description: String get() = name
  val defaultExtension: String
  val icon: Icon? get() = null
  val isBinary: Boolean get() = false
  val displayName: String get() = name
}
