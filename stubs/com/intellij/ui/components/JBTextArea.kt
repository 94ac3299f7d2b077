// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBTextArea: a text area with a placeholder
// shown while it is empty.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Graphics
import javax.swing.JTextArea

open class JBTextArea @JvmOverloads constructor(rows: Int = 0, columns: Int = 0) : JTextArea(rows, columns) {
  /** The placeholder. */
  class StatusText(private val owner: JTextArea) {
    var text: String = ""
      set(value) {
        field = value
        owner.repaint()
      }
  }

  val emptyText = StatusText(this)

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (text.isEmpty() && emptyText.text.isNotEmpty()) {
      g.color = Color.GRAY
      g.drawString(emptyText.text, insets.left + 2, insets.top + g.fontMetrics.ascent)
    }
  }
}
