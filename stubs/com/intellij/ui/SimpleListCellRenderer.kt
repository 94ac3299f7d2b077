// Stand-in for the IntelliJ Platform's com.intellij.ui.SimpleListCellRenderer: a list cell renderer
// showing a text for each value.
package com.intellij.ui

import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

abstract class SimpleListCellRenderer<T> : ListCellRenderer<T?> {
  private val delegate = DefaultListCellRenderer()

  abstract fun text(value: T?): String

  override fun getListCellRendererComponent(list: JList<out T?>?, value: T?, index: Int, selected: Boolean, focused: Boolean): Component =
    delegate.getListCellRendererComponent(list, text(value), index, selected, focused)

  companion object {
    /** Shows [nullValue] for null and [getText] of other values. */
    @JvmStatic
    fun <T> create(nullValue: String, getText: (T) -> String): SimpleListCellRenderer<T> =
      object : SimpleListCellRenderer<T>() {
        override fun text(value: T?): String = if (value == null) nullValue else getText(value)
      }
  }
}
