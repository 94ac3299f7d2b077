// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffManager: shows a two-sided diff in a
// plain Swing window, the left text beside the right one, with "Accept" (the right side's text
// replaces the left side's document, as the platform's diff does when each change is moved over)
// and "Reject" (closes it). The diffs on screen are listed in [shown]; without a display (and in
// unit tests) they are listed and no window opens.
package com.intellij.diff

import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import java.awt.GridLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.border.TitledBorder

class DiffManager private constructor() {
  /** A diff on screen. */
  inner class ShownDiff(val project: Project?, val request: SimpleDiffRequest) {
    internal var dialog: JDialog? = null

    /** Takes the right side into the left side's document. */
    fun accept() {
      val target = request.content1 as? DocumentContent ?: error("The left side of this diff is not editable")
      WriteCommandAction.runWriteCommandAction(project) { target.document.setText(request.content2.text) }
      close()
    }

    fun reject() = close()

    private fun close() {
      shown.remove(this)
      dialog?.dispose()
    }
  }

  val shown: MutableList<ShownDiff> = CopyOnWriteArrayList()

  fun showDiff(project: Project?, request: DiffRequest) {
    val simple = request as? SimpleDiffRequest ?: error("Only two-sided diffs are shown here")
    val diff = ShownDiff(project, simple)
    shown.add(diff)
    val application = ApplicationManager.getApplication()
    if (GraphicsEnvironment.isHeadless() || application.isUnitTestMode) return
    application.invokeLater {
      val sides = JPanel(GridLayout(1, 2))
      for ((content, title) in simple.contents.zip(simple.contentTitles)) {
        sides.add(JScrollPane(JTextArea(content.text).apply { isEditable = false }).apply { border = TitledBorder(title ?: "") })
      }
      val buttons = JPanel().apply {
        add(JButton("Accept").apply { isEnabled = simple.content1 is DocumentContent; addActionListener { diff.accept() } })
        add(JButton("Reject").apply { addActionListener { diff.reject() } })
      }
      diff.dialog =
        JDialog().apply {
          title = simple.title ?: "Diff"
          contentPane.add(sides, BorderLayout.CENTER)
          contentPane.add(buttons, BorderLayout.SOUTH)
          setSize(900, 600)
          isVisible = true
        }
    }
  }

  companion object {
    private val instance = DiffManager()

    @JvmStatic fun getInstance(): DiffManager = instance
  }
}
