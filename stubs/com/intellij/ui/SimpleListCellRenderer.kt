// Stand-in for the IntelliJ Platform's com.intellij.ui.SimpleListCellRenderer: a label that each list
// cell customizes (text, icon) for its value.
package com.intellij.ui

import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

abstract class SimpleListCellRenderer<T> : JLabel(), ListCellRenderer<T> {
  abstract fun customize(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean)

  override fun getListCellRendererComponent(list: JList<out T>?, value: T, index: Int, selected: Boolean, hasFocus: Boolean): Component {
    text = ""
    icon = null
    isOpaque = true
    if (list != null) {
      background = if (selected) list.selectionBackground else list.background
      foreground = if (selected) list.selectionForeground else list.foreground
      customize(list, value, index, selected, hasFocus)
    }
    return this
  }

  companion object {
    /** Shows [nullValue] for null and [getText] of other values. */
    @JvmStatic
    fun <T> create(nullValue: String, getText: (T) -> String): SimpleListCellRenderer<T?> =
      object : SimpleListCellRenderer<T?>() {
        override fun customize(list: JList<out T?>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean) {
          text = if (value == null) nullValue else getText(value)
        }
      }
  }
}
