// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ModalityState (one modality here).
package com.intellij.openapi.application

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ModalityState private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    private val NON_MODAL = ModalityState("NON_MODAL")
    private val ANY = ModalityState("ANY")

    @JvmStatic fun nonModal(): ModalityState = NON_MODAL

    @JvmStatic fun defaultModalityState(): ModalityState = NON_MODAL

    /**
     * Always NON_MODAL, even while a modal dialog is open or for a component inside one, unlike
     * the platform.
     */
    @JvmStatic fun current(): ModalityState = NON_MODAL

    @JvmStatic fun any(): ModalityState = ANY

    @JvmStatic fun stateForComponent(component: java.awt.Component): ModalityState = NON_MODAL
  }
}

private class ModalityElement(val state: ModalityState) : AbstractCoroutineContextElement(ModalityElement) {
  companion object Key : CoroutineContext.Key<ModalityElement>
}

fun ModalityState.asContextElement(): CoroutineContext = ModalityElement(this)
