// Stand-in for the IntelliJ Platform's com.intellij.openapi.observable.properties.AtomicProperty: a
// value that tells its listeners when it changes.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

open class AtomicProperty<T>(initial: T) : ObservableMutableProperty<T> {
  private val value = AtomicReference(initial)
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value.get()

  override fun set(value: T) {
    if (this.value.getAndSet(value) != value) listeners.forEach { it(value) }
  }

  fun afterChange(listener: (T) -> Unit) {
    listeners.add(listener)
  }

  override fun afterChange(parentDisposable: Disposable?, listener: (T) -> Unit) {
    listeners.add(listener)
    parentDisposable?.let { Disposer.register(it) { listeners.remove(listener) } }
  }
}
