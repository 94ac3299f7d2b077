// Stand-in for the IntelliJ Platform's com.intellij.util.messages.MessageBus: publishes to the subscribers of a topic,
// on this bus and (for TO_CHILDREN topics) on the buses of its children (the application's bus reaches the projects').
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

open class MessageBus(val parent: MessageBus? = null) : Disposable {
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()
  private val children = CopyOnWriteArrayList<MessageBus>()
  private val publishers = java.util.concurrent.ConcurrentHashMap<Topic<*>, Any>()

  /** Subscribers made from plugin.xml listeners, asked for when a topic is first published. */
  var declaredListeners: (Topic<*>) -> List<Any> = { emptyList() }

  @Volatile var isDisposed = false
    private set

  init {
    parent?.children?.add(this)
  }

  fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections.add(it) }

  fun connect(parentDisposable: Disposable): MessageBusConnection = connect().also { Disposer.register(parentDisposable, it) }

  fun connect(scope: kotlinx.coroutines.CoroutineScope): MessageBusConnection =
    connect().also { c -> scope.coroutineContext[kotlinx.coroutines.Job]?.invokeOnCompletion { c.disconnect() } }

  fun simpleConnect(): MessageBusConnection = connect()

  internal fun removeConnection(connection: MessageBusConnection) {
    connections.remove(connection)
  }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L = publishers.getOrPut(topic) {
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when {
        method.declaringClass == Any::class.java -> when (method.name) {
          "toString" -> "publisher of $topic"
          "hashCode" -> System.identityHashCode(proxy)
          else -> proxy === args?.get(0)
        }
        else -> {
          for (handler in subscribers(topic)) {
            try {
              method.invoke(handler, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
              throw e.targetException
            }
          }
          null
        }
      }
    }
  } as L

  fun <L : Any> subscribers(topic: Topic<L>): List<Any> {
    val own = declaredListeners(topic) + connections.flatMap { it.handlers(topic) }
    // Only TO_CHILDREN reaches past this bus; TO_PARENT and TO_DIRECT_CHILDREN act as NONE here,
    // while the platform sends them to parent buses or direct children.
    return if (topic.broadcastDirection == Topic.BroadcastDirection.TO_CHILDREN) own + children.flatMap { it.subscribers(topic) } else own
  }

  /**
   * Always false here; the platform's bus reports whether events of the topic are still queued.
   */
  fun hasUndeliveredEvents(topic: Topic<*>): Boolean = false

  override fun dispose() {
    isDisposed = true
    connections.toList().forEach { it.disconnect() }
    parent?.children?.remove(this)
  }
}
