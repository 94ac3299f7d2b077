// The stand-in IDE's container behind Application and Project: services registered in plugin.xml
// (interface to implementation), light @Service classes made on first use, the platform's own services
// (PlatformServices), persisted @State components (StateStore), a message bus and a coroutine scope.
package standin.ide

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import java.util.concurrent.ConcurrentHashMap

abstract class ComponentManagerImpl(parent: ComponentManagerImpl?) : UserDataHolderBase(), ComponentManager {
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob(parent?.coroutineScope?.coroutineContext?.job) + Dispatchers.Default)
  final override val messageBus: MessageBus = MessageBus(parent?.messageBus)
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val locks = ConcurrentHashMap<Class<*>, Any>()
  private val created = mutableListOf<Any>()
  @Volatile private var disposed = false

  protected abstract val level: Service.Level
  /** Interface class name to implementation class name, from plugin.xml. */
  protected abstract val registeredServices: Map<String, String>
  protected abstract val stateStore: StateStore

  override val isDisposed: Boolean get() = disposed

  @Suppress("UNCHECKED_CAST")
  override fun <T> getService(serviceClass: Class<T>): T {
    // Nothing here checks `disposed`, so a service can still be got or made after dispose();
    // IntelliJ's container throws once it is disposed.
    services[serviceClass]?.let { return it as T }
    // One lock per service class, so making one service never waits for the making of another.
    synchronized(locks.computeIfAbsent(serviceClass) { Any() }) {
      services[serviceClass]?.let { return it as T }
      val implName = registeredServices[serviceClass.name]
        ?: PlatformServices.implementation(serviceClass, level)
        ?: serviceClass.name.takeIf { isLightService(serviceClass) }
      if (implName == null) {
        LOG.warn("No ${level.name.lowercase()} service ${serviceClass.name} is registered")
        return null as T
      }
      val impl = Class.forName(implName, true, serviceClass.classLoader)
      val instance = Instantiator.create(impl, this as? Project, childScope())
      (instance as? PersistentStateComponent<*>)?.let { stateStore.load(it) }
      services[serviceClass] = instance
      synchronized(created) { created += instance }
      return instance as T
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass] as T?

  private fun isLightService(cls: Class<*>): Boolean {
    val annotation = cls.getAnnotation(Service::class.java) ?: return false
    val levels = annotation.value.ifEmpty { arrayOf(Service.Level.APP) }
    return level in levels
  }

  fun childScope(): CoroutineScope = CoroutineScope(SupervisorJob(coroutineScope.coroutineContext.job) + Dispatchers.Default)

  /** Writes the state of every created @State service. */
  open fun saveAll() {
    synchronized(created) { created.toList() }.filterIsInstance<PersistentStateComponent<*>>().forEach { stateStore.save(it) }
  }

  override fun dispose() {
    if (disposed) return
    saveAll()
    disposed = true
    val all = synchronized(created) { created.toList() }
    all.asReversed().filterIsInstance<Disposable>().forEach { runCatching { Disposer.dispose(it) }.onFailure { e -> LOG.warn("dispose failed", e) } }
    coroutineScope.cancel()
    messageBus.dispose()
  }

  companion object {
    private val LOG = Logger.getInstance(ComponentManagerImpl::class.java)
  }
}
