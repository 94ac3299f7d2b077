// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.DataContext: data by id for an action.
package com.intellij.openapi.actionSystem

fun interface DataContext {
  fun getData(dataId: String): Any?

  fun <T> getData(key: DataKey<T>): T? = key.getData(this)

  companion object {
    @JvmField val EMPTY_CONTEXT: DataContext = DataContext { null }
  }
}
