// Stand-in for the IntelliJ Platform's com.intellij.testFramework.LightVirtualFile: a file that
// lives in memory only, with text content.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.ByteArrayOutputStream
import java.io.OutputStream

open class LightVirtualFile(name: String = "", private val explicitFileType: FileType? = null, content: CharSequence = "") : VirtualFile() {

  constructor(name: String, content: CharSequence) : this(name, null, content)

  private var fileName: String = name
  private var writable = true
  private var stamp = System.currentTimeMillis()

  var content: CharSequence = content
    private set

  /** The real file this one was made from, if any. */
  var originalFile: VirtualFile? = null

  override val name: String get() = fileName
  override val path: String get() = "/$fileName"
  override val fileSystem: VirtualFileSystem get() = LightFileSystem
  override val isDirectory: Boolean get() = false
  /**
   * Always valid in this stub; the platform's LightVirtualFile can be marked invalid, after which
   * isValid gives false.
   */
  override val isValid: Boolean get() = true
  override val isWritable: Boolean get() = writable
  override val parent: VirtualFile? get() = null
  override val children: Array<VirtualFile> get() = emptyArray()
  override val length: Long get() = contentsToByteArray().size.toLong()
  override val timeStamp: Long get() = stamp
  override val fileType: FileType get() = explicitFileType ?: super.fileType

  fun setContent(requestor: Any?, content: CharSequence, fireEvent: Boolean) {
    this.content = content
    stamp = System.currentTimeMillis()
  }

  fun setWritable(writable: Boolean) {
    this.writable = writable
  }

  override fun rename(requestor: Any?, newName: String) {
    fileName = newName
  }

  override fun contentsToByteArray(): ByteArray = content.toString().toByteArray(charset)

  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
    object : ByteArrayOutputStream() {
      override fun close() {
        super.close()
        setContent(requestor, String(toByteArray(), charset), true)
      }
    }

  override fun toString(): String = "LightVirtualFile: $path"

  private object LightFileSystem : VirtualFileSystem() {
    override val protocol: String get() = "mock"

    override fun findFileByPath(path: String): VirtualFile? = null
  }
}
