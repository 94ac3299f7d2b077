// Stand-in for the IntelliJ Platform's com.intellij.ide.util.ChooseElementsDialog: a Swing list to pick items
// from; in unit-test mode (no user) nothing is chosen.
package com.intellij.ide.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel

abstract class ChooseElementsDialog<T>(
  private val project: Project?,
  private val items: List<T>,
  private val title: String?,
  private val description: String?,
) {
  protected abstract fun getItemText(item: T): String

  protected abstract fun getItemIcon(item: T): Icon?

  fun showAndGetResult(): List<T> {
    if (ApplicationManager.getApplication()?.isUnitTestMode == true) return emptyList()
    val list = JList(items.toTypedArray<Any?>())
    list.selectionMode = ListSelectionModel.SINGLE_SELECTION
    list.cellRenderer =
      object : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
          @Suppress("UNCHECKED_CAST") val item = value as T
          return (super.getListCellRendererComponent(list, getItemText(item), index, isSelected, cellHasFocus) as JLabel).apply {
            icon = getItemIcon(item)
          }
        }
      }
    // The project argument goes unused here: the pane opens with no parent window, whereas the
    // platform's dialog, built on DialogWrapper, takes the given project's frame as its parent.
    val ok = JOptionPane.showConfirmDialog(null, arrayOf(description, JScrollPane(list)).filterNotNull().toTypedArray(), title, JOptionPane.OK_CANCEL_OPTION)
    @Suppress("UNCHECKED_CAST")
    return if (ok == JOptionPane.OK_OPTION) list.selectedValuesList.map { it as T } else emptyList()
  }
}
