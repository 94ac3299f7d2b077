// Stand-in for the IntelliJ Platform's com.intellij.util.Query: results computed on demand.
package com.intellij.util

class Query<T>(private val compute: () -> Sequence<T>) {
  fun forEach(consumer: Processor<in T>): Boolean = compute().all { consumer.process(it) }

  fun findAll(): Collection<T> = compute().toList()

  fun findFirst(): T? = compute().firstOrNull()

  /** The results, as the platform's Query is Iterable. */
  operator fun iterator(): Iterator<T> = compute().iterator()
}
