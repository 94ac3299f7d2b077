// Stand-in for the IntelliJ Platform's com.intellij.ui.InlineBanner: a coloured message box in a form.
package com.intellij.ui

import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class InlineBanner(message: String, status: EditorNotificationPanel.Status) : JPanel(BorderLayout()) {
  private val label = JLabel(message)
  private val close = JButton("x").apply { addActionListener { this@InlineBanner.isVisible = false } }

  var status: EditorNotificationPanel.Status = status
    private set

  val message: String
    get() = label.text

  init {
    border = BorderFactory.createEmptyBorder(6, 8, 6, 8)
    add(label, BorderLayout.CENTER)
    add(close, BorderLayout.EAST)
    setStatus(status)
  }

  fun showCloseButton(show: Boolean): InlineBanner = apply { close.isVisible = show }

  /**
   * Only the background changes with the status here. The platform's banner also shows the
   * status's icon and a border in the status's colour.
   */
  fun setStatus(status: EditorNotificationPanel.Status): InlineBanner = apply {
    this.status = status
    background = status.background
  }

  fun setMessage(message: String): InlineBanner = apply { label.text = message }
}
