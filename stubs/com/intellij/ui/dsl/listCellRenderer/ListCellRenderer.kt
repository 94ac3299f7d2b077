// Stand-in for the IntelliJ Platform's Kotlin UI DSL com.intellij.ui.dsl.listCellRenderer.listCellRenderer: a list cell
// renderer built from text (and icon) calls.
package com.intellij.ui.dsl.listCellRenderer

import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * For each cell, runs the builder on a fresh LcrRow and joins all its texts with spaces into a
 * DefaultListCellRenderer label. It keeps the last icon and applies the color only to unselected
 * cells.
 */
interface LcrRow<T> {
  val value: T
  val list: JList<out T>
  val index: Int
  val selected: Boolean

  fun text(text: String, init: (LcrTextInit.() -> Unit)? = null)

  fun icon(icon: Icon)
}

/** Text options (kept for the calls; plain text here). */
interface LcrTextInit {
  var foreground: java.awt.Color?
}

fun <T> listCellRenderer(renderer: LcrRow<T>.() -> Unit): ListCellRenderer<T> = object : ListCellRenderer<T> {
  private val delegate = DefaultListCellRenderer()

  override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    val texts = mutableListOf<String>()
    var shownIcon: Icon? = null
    var color: java.awt.Color? = null
    val row = object : LcrRow<T> {
      override val value = value
      override val list = list
      override val index = index
      override val selected = isSelected
      override fun text(text: String, init: (LcrTextInit.() -> Unit)?) {
        texts += text
        init?.invoke(object : LcrTextInit {
          override var foreground: java.awt.Color?
            get() = color
            set(v) { color = v }
        })
      }
      override fun icon(icon: Icon) {
        shownIcon = icon
      }
    }
    row.renderer()
    val c = delegate.getListCellRendererComponent(list, texts.joinToString(" "), index, isSelected, cellHasFocus) as DefaultListCellRenderer
    c.icon = shownIcon
    color?.let { if (!isSelected) c.foreground = it }
    return c
  }
}
