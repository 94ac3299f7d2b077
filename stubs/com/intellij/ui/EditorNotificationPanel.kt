// Stand-in for the IntelliJ Platform's com.intellij.ui.EditorNotificationPanel: a banner's kinds (its Status).
package com.intellij.ui

import java.awt.Color
import javax.swing.JPanel

open class EditorNotificationPanel : JPanel() {
  enum class Status(val background: Color) {
    Info(Color(0xE6EEF7)),
    Success(Color(0xE6F4EA)),
    Warning(Color(0xFFF4E0)),
    Error(Color(0xFDECEC)),
    Promo(Color(0xF1EAFB)),
  }
}
