// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.TextEditor: a FileEditor over an Editor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor

interface TextEditor : FileEditor {
  val editor: Editor
}
