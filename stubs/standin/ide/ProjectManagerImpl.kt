// The stand-in IDE's ProjectManager: the projects StandInIde has open.
package standin.ide

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.util.concurrent.CopyOnWriteArrayList

class ProjectManagerImpl : ProjectManager() {
  val open = CopyOnWriteArrayList<Project>()

  override val openProjects: Array<Project> get() = open.toTypedArray()

  /**
   * Unlike the platform's default project, this one has a folder and a basePath.
   */
  override val defaultProject: Project by lazy {
    ProjectImpl(StandInIde.configDir.resolve("default-project"), StandInIde.application())
  }
}
