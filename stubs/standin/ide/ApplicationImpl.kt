// The stand-in IDE's application: the application-level container filled from plugin.xml.
package standin.ide

import com.intellij.openapi.application.Application
import com.intellij.openapi.components.Service
import java.awt.GraphicsEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Application services come from plugin.xml's applicationService tags, listeners from its
 * application listeners, and state is stored under the config folder's options directory; pooled
 * work runs on daemon threads that dispose stops.
 */
class ApplicationImpl(val pluginXml: PluginXml) : ComponentManagerImpl(null), Application {
  override val level = Service.Level.APP
  override val registeredServices = pluginXml.services("applicationService")
  override val stateStore = StateStore(StandInIde.configDir.resolve("options"), "application")

  private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "ApplicationImpl pooled thread").apply { isDaemon = true } }

  init {
    messageBus.declaredListeners = ListenerFactory(pluginXml.applicationListeners, null)::listeners
  }

  /** Set by `idea.is.unit.test`; without it, true when JUnit is on the class path (the start's class path has none). */
  override val isUnitTestMode: Boolean =
    System.getProperty("idea.is.unit.test")?.toBoolean() ?: runCatching { Class.forName("org.junit.jupiter.api.Test") }.isSuccess
  override val isInternal: Boolean get() = System.getProperty("idea.is.internal").toBoolean()
  override val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  override fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)

  override fun <T> executeOnPooledThread(action: Callable<T>): Future<T> = pool.submit(action)

  override fun saveAll() = super<ComponentManagerImpl>.saveAll()

  override fun dispose() {
    super.dispose()
    pool.shutdownNow()
  }
}
