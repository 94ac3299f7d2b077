// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Editor (implemented by standin.ide.EditorImpl).
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Point
import javax.swing.JComponent

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val virtualFile: VirtualFile?
  val isViewer: Boolean

  /** What the editor is for; the stand-in's editors are all main (file) editors. */
  val editorKind: EditorKind get() = EditorKind.MAIN_EDITOR
  val isDisposed: Boolean
  val selectionModel: SelectionModel
  val caretModel: CaretModel
  val scrollingModel: ScrollingModel
  /** The text component. */
  val contentComponent: JComponent
  /** The whole editor component (with its scroll pane). */
  val component: JComponent
  val lineHeight: Int

  fun offsetToLogicalPosition(offset: Int): LogicalPosition {
    val line = document.getLineNumber(offset)
    return LogicalPosition(line, offset - document.getLineStartOffset(line))
  }

  fun logicalPositionToOffset(pos: LogicalPosition): Int =
    if (document.lineCount == 0) 0 else minOf(document.getLineStartOffset(pos.line) + pos.column, document.getLineEndOffset(pos.line))

  fun offsetToXY(offset: Int): Point

  /** The editor's highlighters. */
  val markupModel: com.intellij.openapi.editor.markup.MarkupModel
    get() = getUserData(MARKUP_MODEL_KEY) ?: com.intellij.openapi.editor.markup.EditorMarkupModel(this).also { putUserData(MARKUP_MODEL_KEY, it) }

  /** The editor's folded ranges. */
  val foldingModel: FoldingModel
    get() = getUserData(FOLDING_MODEL_KEY) ?: FoldingModel().also { putUserData(FOLDING_MODEL_KEY, it) }

  val settings: EditorSettings
    get() = getUserData(SETTINGS_KEY) ?: EditorSettings().also { putUserData(SETTINGS_KEY, it) }

  /** The color scheme the editor draws with (the stand-in editor uses the light scheme). */
  val colorsScheme: com.intellij.openapi.editor.colors.EditorColorsScheme
    get() = com.intellij.openapi.editor.colors.EditorColorsScheme()
}

private val FOLDING_MODEL_KEY = com.intellij.openapi.util.Key.create<FoldingModel>("standin.foldingModel")
private val SETTINGS_KEY = com.intellij.openapi.util.Key.create<EditorSettings>("standin.editorSettings")
private val MARKUP_MODEL_KEY = com.intellij.openapi.util.Key.create<com.intellij.openapi.editor.markup.MarkupModel>("standin.markupModel")
