package com.android.studio.ml.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A scope whose coroutines are cancelled when [disposable] is disposed. */
fun createCoroutineScope(disposable: Disposable): CoroutineScope {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  Disposer.register(disposable) { scope.cancel() }
  return scope
}

@JvmName("createCoroutineScopeOf")
fun Disposable.createCoroutineScope(): CoroutineScope = createCoroutineScope(this)

/** A scope on [context] (a dispatcher) whose coroutines are cancelled when this is disposed. */
@JvmName("createCoroutineScopeOn")
fun Disposable.createCoroutineScope(context: kotlin.coroutines.CoroutineContext): CoroutineScope {
  val scope = CoroutineScope(SupervisorJob() + context)
  Disposer.register(this) { scope.cancel() }
  return scope
}
