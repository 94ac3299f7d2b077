// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.impl.status.TextPanel: the label a status-bar widget
// is drawn in (WithIconAndArrows for icon widgets).
package com.intellij.openapi.wm.impl.status

import javax.swing.JLabel

open class TextPanel : JLabel() {
  open class WithIconAndArrows : TextPanel()
}
