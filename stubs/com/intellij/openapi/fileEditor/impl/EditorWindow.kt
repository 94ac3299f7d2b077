// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.impl.EditorWindow: the stand-in IDE has one
// editor window, holding every open file; a split opens the file in it.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile

class EditorWindow internal constructor(private val manager: FileEditorManager) {
  val fileList: List<VirtualFile> get() = manager.openFiles.toList()

  /** The window's tabs, one per open file. */
  val tabbedPane: EditorTabbedContainer = EditorTabbedContainer(this)

  fun split(orientation: Int, forceSplit: Boolean, virtualFile: VirtualFile?, focusNew: Boolean): EditorWindow {
    virtualFile?.let { manager.openFile(it, focusNew) }
    return this
  }
}
