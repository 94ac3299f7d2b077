// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditorProvider (extension point
// com.intellij.fileEditorProvider): makes the editor of a file that is not plain text. The stand-in's
// FileEditorManager asks the registered providers first and falls back to a text editor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean

  fun createEditor(project: Project, file: VirtualFile): FileEditor

  fun getEditorTypeId(): String

  fun getPolicy(): FileEditorPolicy

  companion object {
    val EP_NAME = ExtensionPointName.create<FileEditorProvider>("com.intellij.fileEditorProvider")
  }
}

/** Whether a provider's editor is shown beside the default (text) editor or instead of it. */
enum class FileEditorPolicy {
  NONE,
  HIDE_DEFAULT_EDITOR,
  PLACE_BEFORE_DEFAULT_EDITOR,
  PLACE_AFTER_DEFAULT_EDITOR,
}
