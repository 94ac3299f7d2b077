// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.WindowManager: the stand-in IDE's window of a project.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import javax.swing.JFrame

@Service(Service.Level.APP)
class WindowManager {
  fun getStatusBar(project: Project?): StatusBar? = standin.ide.StatusInfo.statusBar(project)

  fun getFrame(project: Project?): JFrame? = (getStatusBar(project) as? standin.ide.IdeWindow)?.frame

  companion object {
    @JvmStatic fun getInstance(): WindowManager = ApplicationManager.getApplication().getService(WindowManager::class.java)
  }
}
