// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionGroup: a group of actions.
package com.intellij.openapi.actionSystem

import java.util.function.Supplier
import javax.swing.Icon

abstract class ActionGroup : AnAction {
  constructor() : super()
  constructor(text: String?, popup: Boolean) : super(text) {
    isPopup = popup
  }
  constructor(text: String?, description: String?, icon: Icon?) : super(text, description, icon)
  constructor(text: Supplier<String>, popup: Boolean) : super(text) {
    isPopup = popup
  }

  var isPopup: Boolean
    get() = templatePresentation.isPopupGroup
    set(value) {
      templatePresentation.isPopupGroup = value
    }

  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    @JvmField val EMPTY_ARRAY = emptyArray<AnAction>()
  }
}
