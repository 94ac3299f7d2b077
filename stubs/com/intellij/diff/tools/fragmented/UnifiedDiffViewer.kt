// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.fragmented.UnifiedDiffViewer: the
// one-column text diff, in one viewer editor. Removed lines ("-") are followed by the added ones ("+"); each change has
// buttons that move the right side's lines into the left side's document (replace or append).
package com.intellij.diff.tools.fragmented

import com.intellij.diff.DiffContext
import com.intellij.diff.EditorDiffViewer
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.util.base.DiffViewerBase
import com.intellij.diff.util.Side
import com.intellij.openapi.command.WriteCommandAction
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

open class UnifiedDiffViewer(context: DiffContext, request: DiffRequest) : DiffViewerBase(context, request), EditorDiffViewer {
  private val editorDelegate = lazy { standin.ide.EditorImpl(EditorFactory.getInstance().createDocument(""), project, null, true) }

  /** The one viewer editor, over a document of the unified text. */
  override val editors: List<EditorEx> get() = listOf(editorDelegate.value)

  /** For each side, the unified line each of its lines is shown on (-1: left out). */
  private var shownLines: List<IntArray> = listOf(IntArray(0), IntArray(0))

  /** The line of the unified view on which [side]'s 0-based [line] is shown, or -1 when it is not shown. */
  fun transferLineToOneside(side: Side, line: Int): Int = side.select(shownLines).getOrElse(line) { -1 }
  /** Null until the texts were compared. */
  var diffChanges: List<UnifiedDiffChange>? = null
    private set

  override fun applyFragments(fragments: List<LineFragment>) {
    diffChanges = fragments.map { UnifiedDiffChange(it) }
  }

  open fun replaceChange(change: UnifiedDiffChange, sourceSide: Side) = replaceFragment(change.lineFragment, sourceSide)

  open fun appendChange(change: UnifiedDiffChange, sourceSide: Side) = appendFragment(change.lineFragment, sourceSide)

  override fun createView(): JComponent {
    val left = splitLines(text(Side.LEFT))
    val right = splitLines(text(Side.RIGHT))
    val out = StringBuilder()
    val leftShown = IntArray(left.size) { -1 }
    val rightShown = IntArray(right.size) { -1 }
    var shown = 0
    var line = 0
    var line2 = 0
    fun unchanged(k: Int, k2: Int) { out.append("  ").append(left[k].trimEnd('\n')).append('\n'); leftShown[k] = shown; if (k2 in rightShown.indices) rightShown[k2] = shown; shown++ }
    for (change in diffChanges.orEmpty()) {
      val f = change.lineFragment
      val shownFrom = if (isExpandByDefault) line else maxOf(line, f.startLine1 - 3)
      for (k in shownFrom until f.startLine1) unchanged(k, line2 + k - line)
      for (k in f.startLine1 until f.endLine1) { out.append("- ").append(left[k].trimEnd('\n')).append('\n'); leftShown[k] = shown++ }
      for (k in f.startLine2 until f.endLine2) { out.append("+ ").append(right[k].trimEnd('\n')).append('\n'); rightShown[k] = shown++ }
      line = f.endLine1
      line2 = f.endLine2
    }
    for (k in line until left.size) unchanged(k, line2 + k - line)
    shownLines = listOf(leftShown, rightShown)
    val changes = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    for (change in diffChanges.orEmpty()) {
      val f = change.lineFragment
      changes.add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
        add(JLabel("Lines ${f.startLine1 + 1}-${f.endLine1}"))
        add(JButton("Accept").apply { addActionListener { WriteCommandAction.runWriteCommandAction(project) { replaceChange(change, Side.RIGHT) } } })
        add(JButton("Append").apply { addActionListener { WriteCommandAction.runWriteCommandAction(project) { appendChange(change, Side.RIGHT) } } })
      })
    }
    return JPanel(BorderLayout()).apply {
      val editor = editorDelegate.value
      if (editor.document.text != out.toString()) editor.document.setText(out.toString())
      editor.textArea.lineWrap = isSoftWraps
      add(editor.scrollPane, BorderLayout.CENTER)
      add(changes, BorderLayout.SOUTH)
    }
  }

  override fun dispose() {
    if (editorDelegate.isInitialized()) editorDelegate.value.release()
  }
}
