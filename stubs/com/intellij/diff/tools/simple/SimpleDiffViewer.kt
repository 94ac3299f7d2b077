// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.simple.SimpleDiffViewer: the
// side-by-side text diff. Both texts are shown in viewer editors with their changed lines marked; each change has
// buttons that move the right side's lines into the left side's document (replace or append).
package com.intellij.diff.tools.simple

import com.intellij.diff.DiffContext
import com.intellij.diff.EditorDiffViewer
import com.intellij.diff.contents.DocumentContent
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.util.base.DiffViewerBase
import com.intellij.diff.util.Side
import com.intellij.openapi.command.WriteCommandAction
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.GridLayout
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.TitledBorder
import javax.swing.text.DefaultHighlighter

open class SimpleDiffViewer(context: DiffContext, request: DiffRequest) : DiffViewerBase(context, request), EditorDiffViewer {
  private val editorsDelegate = lazy {
    getContents().map { c ->
      // Made directly, not by the editor factory: like the platform's diff editors, they are no file editors.
      standin.ide.EditorImpl((c as? DocumentContent)?.document ?: EditorFactory.getInstance().createDocument(c.text), project, null, true)
    }
  }

  /** One viewer editor per side, over the side's document (or a document of its text). */
  override val editors: List<EditorEx> by editorsDelegate
  var diffChanges: List<SimpleDiffChange> = emptyList()
    private set

  override fun applyFragments(fragments: List<LineFragment>) {
    diffChanges = fragments.map { SimpleDiffChange(it) }
  }

  /** Moves [sourceSide]'s lines of [change] over the other side's lines (in a write action). */
  open fun replaceChange(change: SimpleDiffChange, sourceSide: Side) {
    if (!change.isValid) return
    replaceFragment(change.fragment, sourceSide)
    change.isValid = false
  }

  /** Adds [sourceSide]'s lines of [change] after the other side's lines (in a write action). */
  open fun appendChange(change: SimpleDiffChange, sourceSide: Side) {
    if (!change.isValid) return
    appendFragment(change.fragment, sourceSide)
    change.isValid = false
  }

  override fun createView(): JComponent {
    val titles = contentTitles()
    val sides = JPanel(GridLayout(1, 2))
    for (side in Side.values()) {
      val editor = side.select(editors)
      val area = (editor as standin.ide.EditorImpl).textArea.apply { lineWrap = isSoftWraps; highlighter.removeAllHighlights() }
      val painter = DefaultHighlighter.DefaultHighlightPainter(side.select(Color(0xF5C6CB), Color(0xC3E6CB)))
      for (change in diffChanges) {
        val f = change.fragment
        val start = side.select(f.startOffset1, f.startOffset2)
        val end = side.select(f.endOffset1, f.endOffset2)
        if (end > start) area.highlighter.addHighlight(start, end, painter)
      }
      sides.add(editor.scrollPane.apply { border = side.select(titles)?.let(::TitledBorder) })
    }
    val changes = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    for (change in diffChanges) {
      val f = change.fragment
      changes.add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
        add(JLabel("Lines ${f.startLine1 + 1}-${f.endLine1} \u2190 ${f.startLine2 + 1}-${f.endLine2}"))
        add(JButton("\u00AB Accept").apply { addActionListener { WriteCommandAction.runWriteCommandAction(project) { replaceChange(change, Side.RIGHT) } } })
        add(JButton("Append").apply { addActionListener { WriteCommandAction.runWriteCommandAction(project) { appendChange(change, Side.RIGHT) } } })
      })
    }
    return JPanel(BorderLayout()).apply {
      // Each side scrolls in its editor's own pane, as in the platform's viewer.
      add(sides, BorderLayout.CENTER)
      add(changes, BorderLayout.SOUTH)
    }
  }

  override fun dispose() {
    if (editorsDelegate.isInitialized()) editors.forEach { (it as standin.ide.EditorImpl).release() }
  }
}
