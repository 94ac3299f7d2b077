// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.DumbService: the stand-in never indexes, so never dumb.
package com.intellij.openapi.project

import com.intellij.openapi.components.Service
import com.intellij.util.messages.Topic

@Service(Service.Level.PROJECT)
class DumbService(val project: Project) {
  val isDumb: Boolean get() = false

  /**
   * Runs the runnable at once on the calling thread, whereas the platform queues it while indexing
   * is under way.
   */
  fun runWhenSmart(runnable: Runnable) = runnable.run()

  fun smartInvokeLater(runnable: Runnable) = javax.swing.SwingUtilities.invokeLater(runnable)

  suspend fun waitForSmartMode() {}

  interface DumbModeListener {
    fun enteredDumbMode() {}

    fun exitDumbMode() {}
  }

  companion object {
    @JvmField val DUMB_MODE: Topic<DumbModeListener> = Topic("dumb mode", DumbModeListener::class.java)

    @JvmStatic fun getInstance(project: Project): DumbService = project.getService(DumbService::class.java)

    @JvmStatic fun isDumb(project: Project): Boolean = false
  }
}
