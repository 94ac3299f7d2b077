// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFile. The local files are
// standin.ide.LocalVirtualFile over real files.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.file.Path

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  abstract val fileSystem: VirtualFileSystem
  abstract val isDirectory: Boolean
  abstract val isValid: Boolean
  abstract val isWritable: Boolean
  abstract val parent: VirtualFile?
  abstract val children: Array<VirtualFile>
  abstract val length: Long
  abstract val timeStamp: Long

  /**
   * Same as timeStamp here, unlike the platform, where the modification stamp is a separate
   * counter bumped on each content change.
   */
  open val modificationStamp: Long get() = timeStamp
  open val url: String get() = fileSystem.protocol + "://" + path
  open val presentableUrl: String get() = path
  open val canonicalPath: String? get() = path
  /** The file with symbolic links resolved. */
  open val canonicalFile: VirtualFile?
    get() = runCatching { fileSystem.findFileByPath(java.io.File(path).canonicalPath) }.getOrNull() ?: this
  open val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  open val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  /**
   * UTF-8 unless set, unlike the platform, which takes the charset from encoding settings or the
   * file's contents.
   */
  open var charset: Charset = Charsets.UTF_8
  open val isInLocalFileSystem: Boolean get() = false
  open val fileType: com.intellij.openapi.fileTypes.FileType
    get() = com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByFileName(name)
  open val inputStream: InputStream get() = contentsToByteArray().inputStream()

  fun exists(): Boolean = isValid

  open fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }

  open fun findFileByRelativePath(relativePath: String): VirtualFile? {
    var file: VirtualFile? = this
    for (part in relativePath.split('/').filter { it.isNotEmpty() && it != "." }) {
      file = if (part == "..") file?.parent else file?.findChild(part)
      if (file == null) return null
    }
    return file
  }

  abstract fun contentsToByteArray(): ByteArray

  abstract fun getOutputStream(requestor: Any?, newModificationStamp: Long = -1, newTimeStamp: Long = -1): OutputStream

  open fun setBinaryContent(content: ByteArray) {
    getOutputStream(null).use { it.write(content) }
  }

  open fun setBinaryContent(content: ByteArray, newModificationStamp: Long, newTimeStamp: Long, requestor: Any?) = setBinaryContent(content)

  open fun setBinaryContent(content: ByteArray, newModificationStamp: Long, newTimeStamp: Long) = setBinaryContent(content)

  open fun createChildData(requestor: Any?, name: String): VirtualFile = throw UnsupportedOperationException("createChildData in $url")

  fun findOrCreateChildData(requestor: Any?, name: String): VirtualFile = findChild(name) ?: createChildData(requestor, name)

  open fun createChildDirectory(requestor: Any?, name: String): VirtualFile = throw UnsupportedOperationException("createChildDirectory in $url")

  open fun delete(requestor: Any?): Unit = throw UnsupportedOperationException("delete $url")

  open fun rename(requestor: Any?, newName: String): Unit = throw UnsupportedOperationException("rename $url")

  open fun move(requestor: Any?, newParent: VirtualFile): Unit = throw UnsupportedOperationException("move $url")

  open fun copy(requestor: Any?, newParent: VirtualFile, copyName: String): VirtualFile =
    newParent.createChildData(requestor, copyName).also { it.setBinaryContent(contentsToByteArray()) }

  open fun refresh(asynchronous: Boolean, recursive: Boolean) {}

  /**
   * Runs postRunnable at once without refreshing, while the platform refreshes first.
   */
  open fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) = postRunnable?.run()

  open fun toNioPath(): Path = throw UnsupportedOperationException("$url is not a local file")

  /**
   * Always false here, so no file reports itself hidden, special or a symlink, unlike the
   * platform.
   */
  open fun `is`(flag: VFileProperty): Boolean = false

  override fun toString() = url
}

enum class VFileProperty { HIDDEN, SPECIAL, SYMLINK }

fun VirtualFile.toNioPathOrNull(): Path? = runCatching { toNioPath() }.getOrNull()

fun VirtualFile.readText(): String = String(contentsToByteArray(), charset)

fun VirtualFile.readBytes(): ByteArray = contentsToByteArray()

fun VirtualFile.writeText(content: String) = setBinaryContent(content.toByteArray(charset))

fun VirtualFile.writeBytes(content: ByteArray) = setBinaryContent(content)

val VirtualFile.isFile: Boolean get() = isValid && !isDirectory

fun VirtualFile.findFile(relativePath: String): VirtualFile? = findFileByRelativePath(relativePath)?.takeIf { !it.isDirectory }

fun VirtualFile.findDirectory(relativePath: String): VirtualFile? = findFileByRelativePath(relativePath)?.takeIf { it.isDirectory }

fun VirtualFile.findDocument(): com.intellij.openapi.editor.Document? =
  com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(this)
