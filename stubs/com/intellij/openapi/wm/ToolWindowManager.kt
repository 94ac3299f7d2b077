// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindowManager (implemented by
// standin.ide.ToolWindowManagerImpl): the project's tool windows from plugin.xml.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType

abstract class ToolWindowManager {
  abstract fun getToolWindow(id: String?): ToolWindow?

  abstract val toolWindowIds: Array<String>

  abstract val activeToolWindowId: String?

  abstract fun notifyByBalloon(toolWindowId: String, type: MessageType, htmlBody: String)

  fun invokeLater(runnable: Runnable) = javax.swing.SwingUtilities.invokeLater(runnable)

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
