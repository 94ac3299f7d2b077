// The stand-in for the host IDE itself: boots the application from the class path's META-INF/plugin.xml and
// opens and closes projects (running their startup activities), as the IDE does for a plug-in.
package standin.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.file.Files
import java.nio.file.Path

object StandInIde {
  private val LOG = Logger.getInstance(StandInIde::class.java)
  @Volatile private var app: ApplicationImpl? = null

  /** The config folder: system property `standin.config.dir`, else a temp folder made once. */
  val configDir: Path by lazy {
    System.getProperty("standin.config.dir")?.let { Path.of(it) } ?: Files.createTempDirectory("standin-config")
  }

  /** How long openProject waits for the startup activities, in milliseconds. */
  var startupWaitMillis = 10_000L

  fun application(): ApplicationImpl {
    app?.let { return it }
    synchronized(this) {
      app?.let { return it }
      val plugins = PluginXml.load(StandInIde::class.java.classLoader)
      val xml = plugins.firstOrNull() ?: error("No META-INF/plugin.xml on the class path")
      val made = ApplicationImpl(xml)
      app = made
      ApplicationManager.setApplication(made)
      com.intellij.history.LocalHistory.getInstance() // records file contents from now on
      com.intellij.openapi.actionSystem.ActionManager.getInstance() // its keymap takes shortcuts from now on
      Runtime.getRuntime().addShutdownHook(Thread { app?.saveAll() })
      return made
    }
  }

  fun openProject(dir: Path): Project {
    val application = application()
    val project = ProjectImpl(dir.toAbsolutePath().normalize(), application)
    Files.createDirectories(project.dir)
    (ProjectManager.getInstance() as ProjectManagerImpl).open += project
    project.isOpen = true
    application.messageBus.syncPublisher(ProjectManager.TOPIC).projectOpened(project)
    runStartupActivities(project)
    return project
  }

  private fun runStartupActivities(project: ProjectImpl) {
    val xml = application().pluginXml
    val activities = listOf("com.intellij.postStartupActivity", "com.intellij.startupActivity", "com.intellij.backgroundPostStartupActivity")
      .flatMap { xml.extensions(it) }
    val jobs = mutableListOf<Job>()
    for (ext in activities) {
      val activity = runCatching { Extensions.make(ext, null, project) }
        .onFailure { LOG.warn("Cannot make startup activity ${ext.className}", it) }.getOrNull() ?: continue
      jobs += project.coroutineScope.launch {
        try {
          when (activity) {
            is ProjectActivity -> activity.execute(project)
            is StartupActivity -> activity.runActivity(project)
          }
        } catch (e: Exception) {
          LOG.warn("Startup activity ${activity.javaClass.name} failed", e)
        }
      }
    }
    runBlocking { withTimeoutOrNull(startupWaitMillis) { jobs.joinAll() } }
  }

  fun closeProject(project: Project) {
    val application = application()
    application.messageBus.syncPublisher(ProjectManager.TOPIC).projectClosing(project)
    (ProjectManager.getInstance() as ProjectManagerImpl).open -= project
    (project as? ProjectImpl)?.isOpen = false
    Disposer.dispose(project)
    application.messageBus.syncPublisher(ProjectManager.TOPIC).projectClosed(project)
  }

  /** Closes the open projects and the application, writing their state; the next application() boots anew. */
  fun shutdown() {
    val application = app ?: return
    (application.getServiceIfCreated(ProjectManager::class.java) as ProjectManagerImpl?)?.open?.toList()?.forEach { closeProject(it) }
    synchronized(this) { app = null }
    Disposer.dispose(application)
    ApplicationManager.setApplication(null)
    Extensions.reset()
  }
}
