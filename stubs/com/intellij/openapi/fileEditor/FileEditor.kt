// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditor: an open file's editor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface FileEditor : UserDataHolder, Disposable {
  val component: JComponent
  val preferredFocusedComponent: JComponent?
  val name: String
  val file: VirtualFile?
  val isValid: Boolean
  val isModified: Boolean
}
