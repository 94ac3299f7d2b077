// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.OpenFileDescriptor: a place in a file to open.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class OpenFileDescriptor private constructor(
  val project: Project,
  val file: VirtualFile,
  val line: Int,
  val column: Int,
  private val explicitOffset: Int,
) {
  constructor(project: Project, file: VirtualFile) : this(project, file, -1, -1, -1)
  constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, -1, -1, offset)
  constructor(project: Project, file: VirtualFile, logicalLine: Int, logicalColumn: Int) : this(project, file, logicalLine, logicalColumn, -1)

  val offset: Int get() = explicitOffset

  fun canNavigate(): Boolean = file.isValid

  fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).openTextEditor(this, requestFocus)
  }
}
