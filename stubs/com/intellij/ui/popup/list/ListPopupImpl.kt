// Stand-in for the IntelliJ Platform's com.intellij.ui.popup.list.ListPopupImpl: a popup list of
// items under a title, drawn by its list element renderer; choosing an item runs it.
package com.intellij.ui.popup.list

import com.intellij.ui.awt.RelativePoint
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListCellRenderer
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.ListCellRenderer

abstract class ListPopupImpl(private val title: String?) {
  /** The items, in order. */
  abstract val items: List<Any>

  /** Runs [item]; the popup closes. */
  protected abstract fun choose(item: Any)

  open fun getListElementRenderer(): ListCellRenderer<*> = DefaultListCellRenderer()

  fun show(point: RelativePoint) {
    if (GraphicsEnvironment.isHeadless()) return
    val list = JList(items.toTypedArray())
    @Suppress("UNCHECKED_CAST")
    list.cellRenderer = getListElementRenderer() as ListCellRenderer<in Any>
    val menu = JPopupMenu()
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val item = list.selectedValue ?: return
        menu.isVisible = false
        choose(item)
      }
    })
    menu.add(JPanel(BorderLayout()).apply {
      title?.let { add(JLabel(it), BorderLayout.NORTH) }
      add(list, BorderLayout.CENTER)
    })
    menu.show(point.component, point.point.x, point.point.y)
  }
}
