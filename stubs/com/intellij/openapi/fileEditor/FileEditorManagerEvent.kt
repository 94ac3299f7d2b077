// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditorManagerEvent.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile

class FileEditorManagerEvent(
  val manager: FileEditorManager,
  val oldFile: VirtualFile?,
  val oldEditor: FileEditor?,
  val newFile: VirtualFile?,
  val newEditor: FileEditor?,
)
