// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Disposer: a parent/child tree of disposables.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic fun newDisposable(): Disposable = newDisposable("newDisposable")

  @JvmStatic fun newDisposable(debugName: String): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  @JvmStatic fun newDisposable(parent: Disposable, debugName: String = "newDisposable"): Disposable =
    newDisposable(debugName).also { register(parent, it) }

  @JvmStatic fun register(parent: Disposable, child: Disposable) {
    synchronized(this) {
      // Here a child registered under an already disposed parent is disposed at once, whereas the
      // platform's Disposer throws.
      if (parent in disposed) {
        disposeLater(child)
        return
      }
      parents.remove(child)?.let { children[it]?.remove(child) }
      children.getOrPut(parent) { mutableListOf() }.add(child)
      parents[child] = parent
    }
  }

  private fun disposeLater(child: Disposable) = dispose(child)

  @JvmStatic fun tryRegister(parent: Disposable, child: Disposable): Boolean {
    synchronized(this) { if (parent in disposed) return false }
    register(parent, child)
    return true
  }

  @JvmStatic fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic fun dispose(disposable: Disposable) {
    val kids: List<Disposable>
    synchronized(this) {
      if (!disposed.add(disposable)) return
      kids = children.remove(disposable)?.toList() ?: emptyList()
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
    }
    (disposable as? Disposable.Parent)?.beforeTreeDispose()
    kids.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
