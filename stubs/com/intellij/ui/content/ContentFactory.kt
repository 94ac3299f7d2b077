// Stand-in for the IntelliJ Platform's com.intellij.ui.content.ContentFactory.
package com.intellij.ui.content

import javax.swing.JComponent

class ContentFactory {
  fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
    Content(component ?: javax.swing.JPanel(), displayName, isLockable)

  companion object {
    private val instance = ContentFactory()

    @JvmStatic fun getInstance(): ContentFactory = instance
  }
}
