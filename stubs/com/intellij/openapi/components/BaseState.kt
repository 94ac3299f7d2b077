// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.BaseState: a bean of delegated properties
// that the stand-in IDE writes to and reads from XML (standin.ide.StateXml).
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  private var modificationCount = 0L

  fun getModificationCount(): Long = modificationCount

  fun intIncrementModificationCount() = incrementModificationCount()

  fun incrementModificationCount() {
    modificationCount++
  }

  protected fun <T> property(): ReadWriteProperty<BaseState, T?> = StoredProperty(null)

  protected fun <T> property(defaultValue: T): ReadWriteProperty<BaseState, T> = StoredProperty(defaultValue)

  /** A property whose values [isDefault] accepts count as the default (the platform leaves them out of the XML). */
  protected fun <T> property(defaultValue: T, isDefault: (T) -> Boolean): ReadWriteProperty<BaseState, T> = StoredProperty(defaultValue)

  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = StoredProperty(defaultValue)

  protected fun <E : Enum<E>> enum(): ReadWriteProperty<BaseState, E?> = StoredProperty(null)

  protected fun <E : Enum<E>> enum(defaultValue: E): ReadWriteProperty<BaseState, E> = StoredProperty(defaultValue)

  protected fun <E> list(): ReadWriteProperty<BaseState, MutableList<E>> = StoredProperty(mutableListOf())

  protected fun <K, V> map(): ReadWriteProperty<BaseState, MutableMap<K, V>> = StoredProperty(linkedMapOf())

  protected fun <E> stringSet(): ReadWriteProperty<BaseState, MutableSet<E>> = StoredProperty(linkedSetOf())

  private class StoredProperty<T>(private var value: T) : ReadWriteProperty<BaseState, T> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      if (this.value != value) thisRef.incrementModificationCount()
      this.value = value
    }
  }
}
