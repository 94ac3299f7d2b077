// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.impl.PresentationFactory:
// one presentation per action, kept for a popup's life.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation

class PresentationFactory {
  private val presentations = HashMap<AnAction, Presentation>()

  fun getPresentation(action: AnAction): Presentation = presentations.getOrPut(action) { action.templatePresentation.clone() }
}
