// Stand-in for the IntelliJ Platform's com.intellij.util.EventDispatcher: calls each added listener.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

class EventDispatcher<T : EventListener> private constructor(listenerClass: Class<T>) {
  private val listeners = CopyOnWriteArrayList<T>()

  @Suppress("UNCHECKED_CAST")
  val multicaster: T = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
    if (method.declaringClass == Any::class.java) {
      when (method.name) {
        "toString" -> "multicaster of $listenerClass"
        "hashCode" -> System.identityHashCode(proxy)
        else -> proxy === args?.get(0)
      }
    } else {
      for (l in listeners) {
        try {
          method.invoke(l, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
          // A throwing listener ends the loop, so later listeners miss the call; the platform's
          // dispatcher still calls them and throws afterwards.
          throw e.targetException
        }
      }
      null
    }
  } as T

  fun addListener(listener: T) {
    listeners.add(listener)
  }

  fun addListener(listener: T, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  fun removeListener(listener: T) {
    listeners.remove(listener)
  }

  fun hasListeners(): Boolean = listeners.isNotEmpty()

  val listenerList: List<T> get() = listeners

  companion object {
    @JvmStatic fun <T : EventListener> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)
  }
}
