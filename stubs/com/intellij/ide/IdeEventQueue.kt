// Stand-in for the IntelliJ Platform's com.intellij.ide.IdeEventQueue: the AWT event queue, whose
// dispatchers see each event first and may consume it. The stand-in installs itself as the system
// event queue on first use.
package com.intellij.ide

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.util.concurrent.CopyOnWriteArrayList

class IdeEventQueue private constructor() : EventQueue() {
  fun interface EventDispatcher {
    /** True when [e] was handled and must go no further. */
    fun dispatch(e: AWTEvent): Boolean
  }

  private val dispatchers = CopyOnWriteArrayList<EventDispatcher>()

  /** Adds [dispatcher] until [parent] is disposed. */
  fun addDispatcher(dispatcher: EventDispatcher, parent: Disposable?) {
    dispatchers += dispatcher
    parent?.let { Disposer.register(it, Disposable { dispatchers.remove(dispatcher) }) }
  }

  public override fun dispatchEvent(event: AWTEvent) {
    if (dispatchers.any { it.dispatch(event) }) return
    super.dispatchEvent(event)
  }

  companion object {
    private val queue: IdeEventQueue by lazy {
      IdeEventQueue().also { if (!java.awt.GraphicsEnvironment.isHeadless()) Toolkit.getDefaultToolkit().systemEventQueue.push(it) }
    }

    @JvmStatic fun getInstance(): IdeEventQueue = queue
  }
}
