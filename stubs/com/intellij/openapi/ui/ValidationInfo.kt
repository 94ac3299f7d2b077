// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.ValidationInfo: a problem with a dialog's input.
package com.intellij.openapi.ui

import javax.swing.JComponent

class ValidationInfo @JvmOverloads constructor(val message: String, val component: JComponent? = null) {
  /** Whether the dialog's OK button stays enabled while this problem shows. */
  var okEnabled: Boolean = false
    private set

  fun withOKEnabled(): ValidationInfo = apply { okEnabled = true }
}
