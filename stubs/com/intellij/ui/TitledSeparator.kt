// Stand-in for the IntelliJ Platform's com.intellij.ui.TitledSeparator: a title followed by a line.
package com.intellij.ui

import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

open class TitledSeparator(title: String) : JPanel(BorderLayout(6, 0)) {
  init {
    isOpaque = false
    add(JLabel(title), BorderLayout.WEST)
    add(JSeparator(), BorderLayout.CENTER)
  }
}
