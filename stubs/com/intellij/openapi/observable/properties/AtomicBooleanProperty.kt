// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.properties.AtomicBooleanProperty: a boolean
// that tells its listeners when it changes.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

open class AtomicBooleanProperty(initial: Boolean) : ObservableMutableProperty<Boolean> {
  private val value = AtomicBoolean(initial)
  private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

  override fun get(): Boolean = value.get()

  override fun set(newValue: Boolean) {
    if (value.getAndSet(newValue) != newValue) listeners.forEach { it(newValue) }
  }

  fun set() = set(true)

  fun reset() = set(false)

  fun afterChange(listener: (Boolean) -> Unit) {
    listeners.add(listener)
  }

  override fun afterChange(parentDisposable: Disposable?, listener: (Boolean) -> Unit) {
    listeners.add(listener)
    parentDisposable?.let { Disposer.register(it) { listeners.remove(listener) } }
  }
}
