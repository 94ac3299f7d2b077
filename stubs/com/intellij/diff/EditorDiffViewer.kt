// Stand-in for the IntelliJ Platform's com.intellij.diff.EditorDiffViewer: a diff viewer drawn by
// editors (one per side, or one for a unified view).
package com.intellij.diff

import com.intellij.openapi.editor.Editor

interface EditorDiffViewer : FrameDiffTool.DiffViewer {
  val editors: List<Editor>
}
