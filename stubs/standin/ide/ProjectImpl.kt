// The stand-in IDE's project: a project-level container over a folder, filled from plugin.xml.
package standin.ide

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/**
 * A project over a folder, its services taken from plugin.xml's projectService entries and its
 * state kept under the config folder.
 */
class ProjectImpl(val dir: Path, app: ApplicationImpl) : ComponentManagerImpl(app), Project {
  override val level = Service.Level.PROJECT
  override val registeredServices = app.pluginXml.services("projectService")
  override val name: String = dir.fileName?.toString() ?: dir.toString()
  override val basePath: String = dir.toString().replace('\\', '/')
  override val locationHash: String = name + Integer.toHexString(basePath.hashCode())
  override val stateStore = StateStore(StandInIde.configDir.resolve("projects").resolve(locationHash), "project")
  override val projectFilePath: String = "$basePath/.idea/misc.xml"
  @Volatile override var isOpen: Boolean = false
  override val isInitialized: Boolean get() = isOpen

  init {
    messageBus.declaredListeners = ListenerFactory(app.pluginXml.projectListeners, this)::listeners
  }

  @Deprecated("Use guessProjectDir")
  override val baseDir: VirtualFile?
    get() = LocalFileSystem.getInstance().findFileByPath(basePath)

  override fun save() = saveAll()

  override fun toString() = "Project(name=$name, dir=$basePath)"
}
