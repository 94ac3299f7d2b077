// Stand-in for the IntelliJ Platform's com.intellij.util.indexing.FileContent: a file's bytes and
// text as handed to an indexer.
package com.intellij.util.indexing

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileContent {
  val file: VirtualFile
  val fileName: String get() = file.name
  val fileType: FileType
  val project: Project?
  val content: ByteArray
  val contentAsText: CharSequence
}

class FileContentImpl(override val file: VirtualFile, override val project: Project?) : FileContent {
  override val fileType: FileType get() = file.fileType
  override val content: ByteArray by lazy { file.contentsToByteArray() }
  /**
   * Decoding with the file's charset keeps any byte order mark and the file's line separators,
   * which the platform's content text removes or turns into \n.
   */
  override val contentAsText: CharSequence by lazy { String(content, file.charset) }

  companion object {
    @JvmStatic fun createByFile(file: VirtualFile, project: Project?): FileContent = FileContentImpl(file, project)
  }
}
