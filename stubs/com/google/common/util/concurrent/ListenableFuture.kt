// Stands in for Guava's com.google.common.util.concurrent.ListenableFuture: a Future that runs
// listeners when it completes.
package com.google.common.util.concurrent

import java.util.concurrent.Executor
import java.util.concurrent.Future

interface ListenableFuture<V> : Future<V> {
  fun addListener(listener: Runnable, executor: Executor)
}
