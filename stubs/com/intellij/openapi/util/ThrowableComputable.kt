// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.ThrowableComputable.
package com.intellij.openapi.util

fun interface ThrowableComputable<T, E : Throwable> {
  @Throws(Throwable::class)
  fun compute(): T
}
