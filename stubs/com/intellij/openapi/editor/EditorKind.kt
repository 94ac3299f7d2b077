// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorKind.
package com.intellij.openapi.editor

enum class EditorKind {
  UNTYPED,
  MAIN_EDITOR,
  CONSOLE,
  PREVIEW,
  DIFF,
}
