// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionManager (implemented by
// standin.ide.ActionManagerImpl from plugin.xml's <actions>).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.ActionCallback
import java.awt.Component
import java.awt.event.InputEvent

abstract class ActionManager {
  abstract fun getAction(actionId: String): AnAction?

  abstract fun getId(action: AnAction): String?

  abstract fun registerAction(actionId: String, action: AnAction)

  abstract fun unregisterAction(actionId: String)

  abstract fun replaceAction(actionId: String, newAction: AnAction)

  abstract fun getActionIdList(idPrefix: String): List<String>

  abstract fun tryToExecute(action: AnAction, inputEvent: InputEvent?, contextComponent: Component?, place: String?, now: Boolean): ActionCallback

  companion object {
    @JvmStatic fun getInstance(): ActionManager = ApplicationManager.getApplication().getService(ActionManager::class.java)
  }
}
