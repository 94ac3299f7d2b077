// Stand-in for the IntelliJ Platform's com.intellij.util.Consumer: a callback taking a value (also
// usable where a java.util.function.Consumer is wanted).
package com.intellij.util

fun interface Consumer<T> : java.util.function.Consumer<T> {
  fun consume(t: T)

  override fun accept(t: T) = consume(t)
}
