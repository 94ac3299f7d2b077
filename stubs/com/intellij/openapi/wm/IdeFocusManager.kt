// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.IdeFocusManager: asks Swing for focus.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component

class IdeFocusManager private constructor() {
  /**
   * Ignores forced and returns nothing, unlike the platform, which returns an ActionCallback.
   */
  fun requestFocus(component: Component, forced: Boolean) {
    component.requestFocusInWindow()
  }

  companion object {
    private val instance = IdeFocusManager()

    @JvmStatic fun getInstance(project: Project?): IdeFocusManager = instance

    @JvmStatic fun getGlobalInstance(): IdeFocusManager = instance
  }
}
