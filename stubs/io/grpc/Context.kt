// Stand-in for gRPC's io.grpc.Context: the context a call starts in (the thread's current one, set by
// run). A call started while a cancellable context is current ends when that context is cancelled.
package io.grpc

open class Context internal constructor() {
  fun withCancellation(): CancellableContext = CancellableContext()

  /** Runs [r] with this context current. */
  fun run(r: Runnable) {
    val previous = current.get()
    current.set(this)
    try {
      r.run()
    } finally {
      current.set(previous)
    }
  }

  /** Runs [action] when this context is cancelled (the root context never is). */
  internal open fun whenCancelled(action: () -> Unit) {}

  companion object {
    private val ROOT = Context()
    private val current = ThreadLocal.withInitial { ROOT }

    @JvmStatic fun current(): Context = current.get()
  }
}

class CancellableContext internal constructor() : Context() {
  private val actions = mutableListOf<() -> Unit>()
  private var cancelled = false

  /** Cancels this context and the calls started in it; false when it already was. */
  fun cancel(cause: Throwable?): Boolean {
    val toRun = synchronized(this) {
      if (cancelled) return false
      cancelled = true
      actions.toList().also { actions.clear() }
    }
    toRun.forEach { it() }
    return true
  }

  override fun whenCancelled(action: () -> Unit) {
    val runNow = synchronized(this) { cancelled.also { if (!it) actions += action } }
    if (runNow) action()
  }
}
