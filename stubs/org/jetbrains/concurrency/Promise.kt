// Stand-in for org.jetbrains.concurrency.Promise of the IntelliJ Platform: a value that comes later.
package org.jetbrains.concurrency

import kotlinx.coroutines.future.await
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import java.util.function.Function

interface Promise<T> {
  enum class State { PENDING, SUCCEEDED, REJECTED }

  val state: State

  fun onSuccess(handler: Consumer<in T>): Promise<T>

  fun onError(handler: Consumer<in Throwable>): Promise<T>

  fun onProcessed(handler: Consumer<in T?>): Promise<T>

  fun <R> then(done: Function<in T, out R>): Promise<R>

  fun blockingGet(timeout: Int, timeUnit: TimeUnit = TimeUnit.MILLISECONDS): T?

  fun isSucceeded(): Boolean = state == State.SUCCEEDED
}

/** A Promise over a CompletableFuture. */
open class AsyncPromise<T> : Promise<T> {
  internal val future = CompletableFuture<T>()

  override val state: Promise.State
    get() = when {
      !future.isDone -> Promise.State.PENDING
      future.isCompletedExceptionally -> Promise.State.REJECTED
      else -> Promise.State.SUCCEEDED
    }

  fun setResult(result: T?) {
    @Suppress("UNCHECKED_CAST")
    future.complete(result as T)
  }

  fun setError(error: Throwable) {
    future.completeExceptionally(error)
  }

  fun setError(error: String) = setError(RuntimeException(error))

  override fun onSuccess(handler: Consumer<in T>): Promise<T> = apply { future.thenAccept(handler) }

  /**
   * The handler gets the error's cause whenever it has one, even for an error given straight to
   * setError, unlike the IntelliJ Platform, which unwraps only a CompletionException.
   */
  override fun onError(handler: Consumer<in Throwable>): Promise<T> = apply { future.exceptionally { handler.accept(it.cause ?: it); null } }

  override fun onProcessed(handler: Consumer<in T?>): Promise<T> = apply { future.whenComplete { v, _ -> handler.accept(v) } }

  override fun <R> then(done: Function<in T, out R>): Promise<R> {
    val next = AsyncPromise<R>()
    // A rejection here likewise passes on the cause of any failure that has one.
    future.whenComplete { v, e -> if (e != null) next.setError(e.cause ?: e) else runCatching { done.apply(v) }.fold(next::setResult, next::setError) }
    return next
  }

  override fun blockingGet(timeout: Int, timeUnit: TimeUnit): T? = future.get(timeout.toLong(), timeUnit)
}

fun <T> resolvedPromise(result: T): Promise<T> = AsyncPromise<T>().also { it.setResult(result) }

fun <T> resolvedPromise(): Promise<T> = AsyncPromise<T>().also { it.setResult(null) }

fun <T> rejectedPromise(error: Throwable): Promise<T> = AsyncPromise<T>().also { it.setError(error) }

fun <T> rejectedPromise(error: String): Promise<T> = rejectedPromise(RuntimeException(error))

suspend fun <T> Promise<T>.await(): T {
  val future = CompletableFuture<T>()
  onSuccess { future.complete(it) }
  onError { future.completeExceptionally(it) }
  return future.await()
}
