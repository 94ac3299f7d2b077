// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.PersistentStateComponent.
package com.intellij.openapi.components

interface PersistentStateComponent<T : Any> {
  /** The state to persist (the platform's getState()). */
  val state: T?

  fun loadState(state: T)

  fun noStateLoaded() {}

  fun initializeComponent() {}
}
