// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ex.ActionUtil: update then perform.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.Key

object ActionUtil {
  @JvmField val SHOW_TEXT_IN_TOOLBAR: Key<Boolean> = Key.create("SHOW_TEXT_IN_TOOLBAR")

  /** Updates the action for the event and performs it if it is enabled. */
  @JvmStatic fun performAction(action: AnAction, event: AnActionEvent) {
    action.beforeActionPerformedUpdate(event)
    if (event.presentation.isEnabled) action.actionPerformed(event)
  }

  @JvmStatic fun performActionDumbAwareWithCallbacks(action: AnAction, event: AnActionEvent) = performAction(action, event)

  @JvmStatic fun lastUpdateAndCheckDumb(action: AnAction, event: AnActionEvent, visibilityMatters: Boolean): Boolean {
    action.update(event)
    return event.presentation.isEnabled && (!visibilityMatters || event.presentation.isVisible)
  }
}
