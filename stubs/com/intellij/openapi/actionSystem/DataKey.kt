// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.DataKey: a typed key into a DataContext.
package com.intellij.openapi.actionSystem

class DataKey<T> private constructor(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

  fun `is`(dataId: String): Boolean = name == dataId

  override fun toString() = name

  companion object {
    private val keys = java.util.concurrent.ConcurrentHashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> create(name: String): DataKey<T> = keys.computeIfAbsent(name) { DataKey<T>(it) } as DataKey<T>
  }
}
