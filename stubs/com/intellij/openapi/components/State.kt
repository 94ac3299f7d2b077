// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.State: where a component's state is persisted.
package com.intellij.openapi.components

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class State(
  val name: String,
  val storages: Array<Storage> = [],
  val reloadable: Boolean = true,
  val defaultStateAsResource: Boolean = false,
  val allowLoadInTests: Boolean = false,
)
