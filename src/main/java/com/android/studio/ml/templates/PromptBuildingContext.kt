package com.android.studio.ml.templates

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Where a prompt template is used: the project, the editor and its file, the file's type, and the
 * selected text (the editor's selection when null).
 */
data class PromptBuildingContext(
  val project: Project,
  val editor: Editor?,
  val file: VirtualFile?,
  val mimeType: String,
  val selectedText: String?,
)
