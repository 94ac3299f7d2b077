// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Condition.
package com.intellij.openapi.util

fun interface Condition<T> {
  fun value(t: T): Boolean
}
