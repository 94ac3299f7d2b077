// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.impl.EditorHistoryManager: the files
// opened in editors, oldest first (here, the files that are open now).
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class EditorHistoryManager private constructor(private val project: Project) {
  val fileList: List<VirtualFile>
    get() = FileEditorManager.getInstance(project).openFiles.toList()

  companion object {
    @JvmStatic fun getInstance(project: Project): EditorHistoryManager = EditorHistoryManager(project)
  }
}
