// Stand-in for the IntelliJ Platform's com.intellij.ui.popup.list.PopupListElementRenderer: draws a
// popup item as an icon and a text label.
package com.intellij.ui.popup.list

import com.intellij.ui.popup.PopupFactoryImpl
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

/**
 * Reuses one panel for every cell: an ActionItem's text and enabled state fill the label,
 * getItemIcon gives the icon, and customizeComponent runs last.
 */
open class PopupListElementRenderer<T>(protected val myPopup: ListPopupImpl) : ListCellRenderer<T> {
  @JvmField protected val myTextLabel = JLabel()
  private val iconLabel = JLabel()
  private val panel = JPanel(BorderLayout(4, 0)).apply {
    add(iconLabel, BorderLayout.WEST)
    add(myTextLabel, BorderLayout.CENTER)
  }

  override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    myTextLabel.text = (value as? PopupFactoryImpl.ActionItem)?.text ?: value?.toString()
    myTextLabel.isEnabled = (value as? PopupFactoryImpl.ActionItem)?.isEnabled ?: true
    iconLabel.icon = getItemIcon(value, isSelected)
    panel.background = if (isSelected) list.selectionBackground else list.background
    customizeComponent(list, value, isSelected)
    return panel
  }

  protected open fun customizeComponent(list: JList<out T?>?, value: T?, isSelected: Boolean) {}

  protected open fun getItemIcon(value: T?, isSelected: Boolean): Icon? = (value as? PopupFactoryImpl.ActionItem)?.icon
}
