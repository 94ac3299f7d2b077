// Stands in for the IntelliJ Platform (com.intellij.ui.components.JBScrollPane): a scroll pane.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

open class JBScrollPane(view: Component?) : JScrollPane(view) {
  constructor() : this(null)
}
