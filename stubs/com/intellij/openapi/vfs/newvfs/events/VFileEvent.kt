// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFileEvent and its kinds.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

abstract class VFileEvent(val requestor: Any?) {
  abstract val file: VirtualFile?
  abstract val path: String
  open val fileSystem: VirtualFileSystem? get() = file?.fileSystem
  /**
   * isFromRefresh and isFromSave are always false here, unlike the platform, where they mark
   * events caused by a refresh or a document save.
   */
  open val isFromRefresh: Boolean get() = false
  open val isFromSave: Boolean get() = false
  open val isValid: Boolean get() = file?.isValid == true
}

class VFileContentChangeEvent(requestor: Any?, override val file: VirtualFile) : VFileEvent(requestor) {
  override val path: String get() = file.path
}

class VFileCreateEvent(requestor: Any?, val parent: VirtualFile, val childName: String, val isDirectory: Boolean) : VFileEvent(requestor) {
  override val path: String get() = parent.path + "/" + childName
  override val file: VirtualFile? get() = parent.findChild(childName)
}

class VFileDeleteEvent(requestor: Any?, override val file: VirtualFile) : VFileEvent(requestor) {
  override val path: String = file.path
  override val isValid: Boolean get() = true
}

class VFilePropertyChangeEvent(requestor: Any?, override val file: VirtualFile, val propertyName: String, val oldValue: Any?, val newValue: Any?) :
  VFileEvent(requestor) {
  override val path: String get() = file.path
}

class VFileMoveEvent(requestor: Any?, override val file: VirtualFile, val oldParent: VirtualFile, val newParent: VirtualFile) : VFileEvent(requestor) {
  override val path: String get() = file.path
}
