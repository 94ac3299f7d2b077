// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.fragmented.UnifiedDiffViewer: the
// one-column text diff. Removed lines ("-") are followed by the added ones ("+"); each change has
// buttons that move the right side's lines into the left side's document (replace or append).
package com.intellij.diff.tools.fragmented

import com.intellij.diff.DiffContext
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
import javax.swing.JScrollPane
import javax.swing.JTextArea

open class UnifiedDiffViewer(context: DiffContext, request: DiffRequest) : DiffViewerBase(context, request) {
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
    var line = 0
    for (change in diffChanges.orEmpty()) {
      val f = change.lineFragment
      val shownFrom = if (isExpandByDefault) line else maxOf(line, f.startLine1 - 3)
      for (k in shownFrom until f.startLine1) out.append("  ").append(left[k].trimEnd('\n')).append('\n')
      for (k in f.startLine1 until f.endLine1) out.append("- ").append(left[k].trimEnd('\n')).append('\n')
      for (k in f.startLine2 until f.endLine2) out.append("+ ").append(right[k].trimEnd('\n')).append('\n')
      line = f.endLine1
    }
    for (k in line until left.size) out.append("  ").append(left[k].trimEnd('\n')).append('\n')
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
      add(JScrollPane(JTextArea(out.toString()).apply { isEditable = false; lineWrap = isSoftWraps }), BorderLayout.CENTER)
      add(changes, BorderLayout.SOUTH)
    }
  }
}
