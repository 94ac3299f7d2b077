// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.ActionCallback: a done/rejected signal.
package com.intellij.openapi.util

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Takes only done handlers, so setRejected notifies nobody; the platform's ActionCallback also
 * takes rejection handlers.
 */
open class ActionCallback {
  private val latch = CountDownLatch(1)
  @Volatile var isDone = false
    private set
  @Volatile var isRejected = false
    private set
  private val onDone = mutableListOf<Runnable>()

  fun setDone(): ActionCallback {
    val run = synchronized(this) {
      if (isDone || isRejected) return this
      isDone = true
      onDone.toList()
    }
    latch.countDown()
    run.forEach { it.run() }
    return this
  }

  fun setRejected(): ActionCallback {
    synchronized(this) { if (isDone || isRejected) return this; isRejected = true }
    latch.countDown()
    return this
  }

  val isProcessed: Boolean get() = isDone || isRejected

  fun doWhenDone(runnable: Runnable): ActionCallback {
    val now = synchronized(this) { if (!isDone) onDone += runnable; isDone }
    if (now) runnable.run()
    return this
  }

  fun waitFor(msTimeout: Long): Boolean = latch.await(msTimeout, TimeUnit.MILLISECONDS) && isDone

  companion object {
    @JvmField val DONE: ActionCallback = ActionCallback().setDone()
    @JvmField val REJECTED: ActionCallback = ActionCallback().setRejected()
  }
}
