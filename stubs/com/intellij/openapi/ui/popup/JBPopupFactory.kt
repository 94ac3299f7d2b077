// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.JBPopupFactory: makes balloons.
package com.intellij.openapi.ui.popup

import javax.swing.JComponent

open class JBPopupFactory {
  fun createBalloonBuilder(content: JComponent): BalloonBuilder = BalloonBuilder(content)

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic fun getInstance(): JBPopupFactory = instance
  }
}
