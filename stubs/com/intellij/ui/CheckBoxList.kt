// Stand-in for the IntelliJ Platform's com.intellij.ui.CheckBoxList: a list whose items each have a check box
// (clicking an item's box toggles it).
package com.intellij.ui

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JList
import javax.swing.ListCellRenderer

class CheckBoxList<T> : JList<JCheckBox>(DefaultListModel()) {
  private val items = mutableListOf<T>()
  private var listener: ((Int, Boolean) -> Unit)? = null
  private val listModel get() = model as DefaultListModel<JCheckBox>

  init {
    cellRenderer = ListCellRenderer<JCheckBox> { _, value, _, isSelected, _ ->
      value.apply { background = if (isSelected) selectionBackground else this@CheckBoxList.background } as Component
    }
    // Toggling happens only on a mouse click in the leftmost 20 pixels of a row. No key binding is
    // installed, unlike the platform's CheckBoxList, which also toggles the selected item with
    // Space.
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val index = locationToIndex(e.point)
        if (index >= 0 && e.x < 20) setItemSelected(items[index], !isItemSelected(index))
      }
    })
  }

  fun addItem(item: T, text: String, selected: Boolean) {
    items += item
    listModel.addElement(JCheckBox(text, selected))
  }

  val itemsCount: Int get() = items.size

  fun getItemAt(index: Int): T? = items.getOrNull(index)

  fun isItemSelected(item: T): Boolean = items.indexOf(item).let { it >= 0 && isItemSelected(it) }

  fun isItemSelected(index: Int): Boolean = listModel.getElementAt(index).isSelected

  fun setItemSelected(item: T, selected: Boolean) {
    val index = items.indexOf(item).takeIf { it >= 0 } ?: return
    listModel.getElementAt(index).isSelected = selected
    repaint()
    listener?.invoke(index, selected)
  }

  fun setCheckBoxListListener(listener: (Int, Boolean) -> Unit) {
    this.listener = listener
  }
}
