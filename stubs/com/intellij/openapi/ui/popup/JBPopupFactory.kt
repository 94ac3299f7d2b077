// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.JBPopupFactory: makes balloons and component popups.
package com.intellij.openapi.ui.popup

import javax.swing.JComponent

/**
 * This is a plain singleton here, not the platform's application service.
 */
open class JBPopupFactory {
  fun createBalloonBuilder(content: JComponent): BalloonBuilder = BalloonBuilder(content)

  fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
    ComponentPopupBuilder(content, preferableFocusComponent)

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic fun getInstance(): JBPopupFactory = instance
  }
}
