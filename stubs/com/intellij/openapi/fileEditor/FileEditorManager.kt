// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditorManager (implemented by
// com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl): the project's open files and their editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class FileEditorManager {
  abstract fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor>

  fun openFile(file: VirtualFile): List<FileEditor> = openFile(file, true).toList()

  abstract fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor?

  abstract fun closeFile(file: VirtualFile)

  abstract fun isFileOpen(file: VirtualFile): Boolean

  abstract val selectedTextEditor: Editor?
  abstract val selectedEditor: FileEditor?
  abstract val selectedFiles: Array<VirtualFile>
  abstract val openFiles: Array<VirtualFile>
  abstract val allEditors: Array<FileEditor>
  val selectedEditors: Array<FileEditor> get() = listOfNotNull(selectedEditor).toTypedArray()

  abstract fun getSelectedEditor(file: VirtualFile): FileEditor?

  fun getEditors(file: VirtualFile): Array<FileEditor> = listOfNotNull(getSelectedEditor(file)).toTypedArray()

  /**
   * This and getEditors give at most the file's selected editor, whereas IntelliJ lists every
   * editor open for the file.
   */
  fun getAllEditors(file: VirtualFile): Array<FileEditor> = getEditors(file)

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
