// Stand-in for the IntelliJ Platform's com.intellij.ui.ToolbarDecorator: a list with a toolbar of add and remove
// buttons above (or beside) it.
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel

/** What a toolbar button does when pressed. */
fun interface AnActionButtonRunnable {
  fun run(button: JButton)
}

class ToolbarDecorator private constructor(private val list: JList<*>) {
  private var addAction: AnActionButtonRunnable? = null
  private var removeAction: AnActionButtonRunnable? = null
  private var position = ActionToolbarPosition.TOP

  fun setAddAction(action: AnActionButtonRunnable): ToolbarDecorator = apply { addAction = action }

  fun setRemoveAction(action: AnActionButtonRunnable): ToolbarDecorator = apply { removeAction = action }

  fun setToolbarPosition(position: ActionToolbarPosition): ToolbarDecorator = apply { this.position = position }

  /**
   * Both of these have no effect, since this stub never adds up or down buttons. The platform's
   * decorator adds them for lists unless they are disabled.
   */
  fun disableUpAction(): ToolbarDecorator = this

  fun disableDownAction(): ToolbarDecorator = this

  fun createPanel(): JPanel {
    val toolbar = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0))
    addAction?.let { action -> toolbar.add(JButton("+").also { b -> b.name = "add"; b.addActionListener { action.run(b) } }) }
    removeAction?.let { action ->
      toolbar.add(JButton("-").also { b ->
        b.name = "remove"
        // A press with nothing selected is simply ignored. The button stays enabled, unlike the
        // platform's, which disables the remove button while the selection is empty.
        b.addActionListener { if (!list.isSelectionEmpty) action.run(b) }
      })
    }
    val where = when (position) {
      ActionToolbarPosition.TOP -> BorderLayout.NORTH
      ActionToolbarPosition.BOTTOM -> BorderLayout.SOUTH
      ActionToolbarPosition.LEFT -> BorderLayout.WEST
      ActionToolbarPosition.RIGHT -> BorderLayout.EAST
    }
    return JPanel(BorderLayout()).apply {
      add(toolbar, where)
      add(JBScrollPane(list as JComponent), BorderLayout.CENTER)
    }
  }

  companion object {
    @JvmStatic fun createDecorator(list: JList<*>): ToolbarDecorator = ToolbarDecorator(list)
  }
}
