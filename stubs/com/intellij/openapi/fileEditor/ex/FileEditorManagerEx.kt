// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.ex.FileEditorManagerEx: the file editor
// manager with its editor windows.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class FileEditorManagerEx : FileEditorManager() {
  abstract val focusedEditor: FileEditor?
  abstract val currentWindow: EditorWindow?
  abstract val windows: Array<EditorWindow>

  abstract fun openFile(file: VirtualFile, window: EditorWindow?, options: FileEditorOpenOptions): List<FileEditor>

  companion object {
    @JvmStatic fun getInstanceEx(project: Project): FileEditorManagerEx = getInstance(project) as FileEditorManagerEx
  }
}
