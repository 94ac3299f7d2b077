// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.SimplePersistentStateComponent.
package com.intellij.openapi.components

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
  @Volatile private var myState: T = initialState

  final override val state: T
    get() = myState

  override fun loadState(state: T) {
    myState = state
  }
}
