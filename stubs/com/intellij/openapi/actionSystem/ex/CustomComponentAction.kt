// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ex.CustomComponentAction:
// an action that draws its own toolbar component.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent
}
