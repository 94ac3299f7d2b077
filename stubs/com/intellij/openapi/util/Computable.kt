// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Computable.
package com.intellij.openapi.util

fun interface Computable<T> {
  fun compute(): T
}
