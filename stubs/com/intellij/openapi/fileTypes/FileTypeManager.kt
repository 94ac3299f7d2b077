// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.FileTypeManager: file types by extension.
package com.intellij.openapi.fileTypes

open class FileTypeManager {
  private val types = java.util.concurrent.ConcurrentHashMap<String, FileType>()

  /**
   * Every extension gets a type made up for it, where the platform gives FileTypes.UNKNOWN for
   * extensions no file type registers.
   */
  fun getFileTypeByExtension(extension: String): FileType = types.computeIfAbsent(extension.lowercase()) { ext ->
    object : FileType {
      override val name = if (ext.isEmpty() || ext == "txt") "PLAIN_TEXT" else ext.uppercase()
      override val defaultExtension = ext
      override val isBinary = ext in BINARY
      override fun toString() = name
    }
  }

  fun getFileTypeByFileName(fileName: String): FileType = getFileTypeByExtension(fileName.substringAfterLast('.', ""))

  fun isFileIgnored(name: String): Boolean = name in IGNORED

  companion object {
    private val BINARY = setOf("png", "jpg", "jpeg", "gif", "webp", "ico", "jar", "zip", "class", "so", "dll", "exe", "pdf", "bin")
    private val IGNORED = setOf(".git", ".idea", ".gradle", ".DS_Store", "build", "node_modules", "out", "target")
    private val instance = FileTypeManager()

    @JvmStatic fun getInstance(): FileTypeManager = instance
  }
}
