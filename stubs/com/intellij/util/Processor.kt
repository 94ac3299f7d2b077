// Stand-in for the IntelliJ Platform's com.intellij.util.Processor.
package com.intellij.util

fun interface Processor<T> {
  /** Returns false to stop processing. */
  fun process(t: T): Boolean
}
