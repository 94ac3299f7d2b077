// Stand-in for the IntelliJ Platform's com.intellij.ui.components.ActionLink: a button drawn as a link.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Cursor
import java.awt.event.ActionEvent
import javax.swing.JButton

open class ActionLink(text: String? = null, perform: ((ActionEvent) -> Unit)? = null) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    foreground = Color(0x2F65CA)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    perform?.let { p -> addActionListener { p(it) } }
  }
}
