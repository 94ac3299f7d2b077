// Stand-in for gRPC's io.grpc.Context: the context a call starts in (the thread's current one, set by
// run). A call started while a cancellable context is current ends when that context is cancelled.
package io.grpc

open class Context internal constructor(private val parent: Context?) {
  fun withCancellation(): CancellableContext = CancellableContext(this)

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

  /** Runs [action] when this context, or one it derives from, is cancelled. */
  internal open fun whenCancelled(action: () -> Unit) {
    parent?.whenCancelled(action)
  }

  companion object {
    private val ROOT = Context(null)
    private val current = ThreadLocal.withInitial { ROOT }

    @JvmStatic fun current(): Context = current.get()
  }
}

class CancellableContext internal constructor(parent: Context) : Context(parent) {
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
    super.whenCancelled(action)
  }
}
