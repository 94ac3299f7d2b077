// The stand-in IDE's status text: what runs in the background, shown at the left of the window's status bar.
package standin.ide

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities

object StatusInfo {
  private val bars = ConcurrentHashMap<Project, StatusBar>()

  fun register(project: Project, bar: StatusBar) {
    bars[project] = bar
  }

  fun statusBar(project: Project?): StatusBar? = project?.let { bars[it] }

  fun set(project: Project, text: String?) {
    val bar = bars[project] ?: return
    SwingUtilities.invokeLater { bar.info = text }
  }
}
