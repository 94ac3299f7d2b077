// Stands in for the IDE's PSI com.intellij.psi.util.CachedValueProvider: computes a cached value and
// names what it depends on.
package com.intellij.psi.util

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>?

  class Result<T>(val value: T, val dependencyItems: Array<out Any>) {
    companion object {
      @JvmStatic fun <T> create(value: T, vararg dependencies: Any): Result<T> = Result(value, dependencies)
    }
  }
}
